/*
 * Gives Gson the List<String> type used to parse the celebrities images strings.
 */
package com.obdavia.jiapu.ui.home

import com.google.gson.reflect.TypeToken

class MasterBookImagesTypeToken : TypeToken<List<String>>()
