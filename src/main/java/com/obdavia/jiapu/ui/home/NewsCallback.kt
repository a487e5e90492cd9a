/*
 * Turns a news list response into display text and a bracketed string of quoted image URLs, stores
 * both in shared references, and then runs the same completion check as the other callbacks. Each
 * kept item adds a title in 【】, an optional time in （）, and its tag-stripped body.
 */
package com.obdavia.jiapu.ui.home

import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Builds the news text and the JSON array of image URLs from the news list response.
internal class NewsCallback(
	private val activity: MasterBookActivity,
	private val newsText: Ref.ObjectRef<String>,
	private val newsImages: Ref.ObjectRef<String>,
	private val pending: Ref.IntRef,
	private val mergedPreface: Ref.ObjectRef<String>,
	private val generationRowsJson: Ref.ObjectRef<String>,
	private val patriarchText: Ref.ObjectRef<String>,
	private val patriarchImages: Ref.ObjectRef<String>,
	private val celebritiesText: Ref.ObjectRef<String>,
	private val celebritiesImages: Ref.ObjectRef<String>,
	private val celebritiesRowsJson: Ref.ObjectRef<String>,
	private val generations: Ref.ObjectRef<List<Map<String, Any>>>
) : Callback<Any?> {
	override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
		// Any exception, such as the cast below failing on an item that is not a map, is swallowed
		// and leaves newsText and newsImages unchanged, but the completion check below still runs.
		try {
			val body = response.body() as? Map<*, *>
			val data = body?.get("data") as? Map<*, *>
			val list = data?.get("list") as? List<*> ?: emptyList<Any>()
			val sb = StringBuilder()
			val imgList = ArrayList<String>()
			for (item in list) {
				val m = item as Map<*, *>
				val title = (m["title"] as? String ?: "").let { activity.stripHtml(it).trim() }
				// The summary is used only when content is not a String.
				val body = ((m["content"] as? String ?: m["summary"] as? String) ?: "").let { activity.stripHtml(it).trim() }
				val time = (m["createTime"] as? String ?: "").trim()
				// Items with neither a title nor a body add no text and no images.
				if (title.isEmpty() && body.isEmpty()) continue
				// For title "Opening", time "10:00" and body "Hello", this appends
				// "【Opening】（10:00）\nHello\n\n".
				sb.append("【").append(title).append("】")
				if (time.isNotEmpty()) sb.append("（").append(time).append("）")
				sb.append("\n")
				if (body.isNotEmpty()) sb.append(body).append("\n")
				sb.append("\n")
				// Images are searched for only in the content, never in the summary.
				val content = m["content"] as? String ?: ""
				// Collect the src of every <img> tag in the HTML content
				Regex("""(?is)<\s*img[^>]*src\s*=\s*["']?([^"'>\s]+)""").findAll(content).forEach { mr ->
					val rawSrc = mr.groupValues[1].trim()
					// A URL already collected from an earlier item is not added again.
					if (rawSrc.isNotEmpty() && !imgList.contains(rawSrc)) imgList.add(rawSrc)
				}
				// imgList is shared by all items, so a cover URL is used only while no image has
				// been found in this or any earlier item.
				if (imgList.isEmpty()) {
					val coverUrl = (m["coverUrl"] as? String ?: "").trim()
					if (coverUrl.isNotEmpty() && !imgList.contains(coverUrl)) imgList.add(coverUrl)
				}
			}
			// The trim drops the blank lines left after the last item.
			newsText.element = sb.toString().trim()
			// For URLs a.jpg and b.jpg this gives ["a.jpg","b.jpg"], and an empty list gives [].
			newsImages.element = imgList.joinToString(",", "[", "]") { "\"$it\"" }
		} catch (_: Exception) {
		}
		MasterBookActivity.loadDataAndRenderCheckDone(pending, newsText, newsImages, activity, mergedPreface, generationRowsJson, patriarchText, patriarchImages, celebritiesText, celebritiesImages, celebritiesRowsJson, generations)
	}
	override fun onFailure(call: Call<Any?>, t: Throwable) {
		MasterBookActivity.loadDataAndRenderCheckDone(pending, newsText, newsImages, activity, mergedPreface, generationRowsJson, patriarchText, patriarchImages, celebritiesText, celebritiesImages, celebritiesRowsJson, generations)
	}
}
