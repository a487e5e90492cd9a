/*
 * Captures the generic type List<String> as a Gson TypeToken.
 */
package com.obdavia.jiapu.ui.family

import com.google.gson.reflect.TypeToken

class MemberEditActivityFillDataType1 : TypeToken<List<String>>()
