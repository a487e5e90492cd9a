package com.obdavia.jiapu.network

import retrofit2.Call
import retrofit2.Callback

/**
 * Every ApiService call answers Call<Map<String, Any>>, while callers enqueue callbacks typed as
 * they read the body (Callback<Any>, Callback<Map<String, Any?>>, Callback<Map<*, *>> ...). Each of
 * those accepts a Map<String, Any>, so the callback is handed on as it is.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Call<T>.enqueue(callback: Callback<in T>) = enqueue(callback as Callback<T>)
