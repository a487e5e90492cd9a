/*
 * Subclassing TypeToken keeps List<String> at runtime so Gson can parse JSON string arrays.
 */
package com.obdavia.jiapu.ui.family

import com.google.gson.reflect.TypeToken

class ChapterListTypeToken : TypeToken<List<String>>()
