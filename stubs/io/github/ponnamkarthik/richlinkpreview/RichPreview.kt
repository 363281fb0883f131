// Stands in for RichLinkPreview's fetcher (io.github.ponnamkarthik.richlinkpreview: RichPreview,
// ResponseListener, MetaData): reads a page's title, description and image from its meta tags.
package io.github.ponnamkarthik.richlinkpreview

import org.jsoup.Jsoup
import java.util.concurrent.Executors

class MetaData(val title: String, val description: String, val imageurl: String)

interface ResponseListener {
    fun onData(metaData: MetaData)
    fun onError(e: Exception)
}

class RichPreview(private val responseListener: ResponseListener) {

    /** Fetches [url] off the main thread and calls the listener back on that thread. */
    fun getPreview(url: String) {
        // Both callbacks run on the executor thread, while the library gives onData on the main
        // thread.
        executor.execute {
            val document = try {
                Jsoup.connect(url).get()
            } catch (e: Exception) {
                responseListener.onError(e)
                return@execute
            }
            fun meta(query: String, key: String = "content") = document.selectFirst(query)?.attr(key).orEmpty()
            responseListener.onData(MetaData(
                meta("meta[property=og:title]").ifEmpty { document.title() },
                meta("meta[property=og:description]").ifEmpty { meta("meta[name=description]") },
                meta("meta[property=og:image]", "abs:content")
            ))
        }
    }

    private companion object {
        val executor = Executors.newCachedThreadPool()
    }
}
