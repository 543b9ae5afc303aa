package document

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.os.bundleOf
import base.BaseScreenFragment
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.SimpleSwapChangeHandler
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.motu.R

/**
 * Opens a document over the current screen, whose view stays in place (the viewer is opaque), so
 * going back shows that screen as it was.
 */
object DocumentViewer {
    fun show(router: Router, args: DocumentArgs) {
        router.pushController(
            RouterTransaction.with(DocumentViewerController(bundleOf(KEY_CONTENT to args.content, KEY_URL to args.url)))
                .pushChangeHandler(SimpleSwapChangeHandler(false)).popChangeHandler(SimpleSwapChangeHandler())
        )
    }
}

private const val KEY_CONTENT = "content"
private const val KEY_URL = "url"

/** Shows the HTML content in a WebView, or the asset file when there is no content. */
class DocumentViewerController(args: Bundle) : BaseScreenFragment(args) {

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_document_viewer, container, false)

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        setupToolbar(view.findViewById<MaterialToolbar>(R.id.toolbar), true)
        val webView = view.findViewById<WebView>(R.id.webView)
        val content = args.getString(KEY_CONTENT)
        if (content != null) {
            webView.loadDataWithBaseURL(null, content, "text/html; charset=utf-8", null, null)
        } else {
            webView.loadUrl("file:///android_asset/${args.getString(KEY_URL)}")
        }
    }
}
