/*
 * Shows the web game in a WebView whose requests under the asset host are served by a
 * WebViewAssetLoader, with /assets/ read from the app's assets and /media/ from cacheDir/media.
 * The page reaches native code through JavascriptBridge. The bridge's pickers, camera and
 * permission requests come back to this fragment through onActivityResult and
 * onRequestPermissionsResult. Results are copied into the media directory when needed and handed
 * to the page as a url through its callbackFromAndroid function. setFileUrl must be called before
 * the camera result arrives.
 */
package com.zenteren.studio.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.webkit.WebViewAssetLoader
import com.zenteren.studio.BillingViewModel
import com.zenteren.studio.JavascriptBridge
import com.zenteren.studio.MainApplication
import com.zenteren.studio.R
import com.zenteren.studio.SubscriptionViewModel
import com.zenteren.studio.databinding.FragmentGameBindingImpl
import java.io.File
import org.json.JSONObject

/**
 * The game screen: the web game's page in a WebView, served from the app's assets and its media
 * cache, with JavascriptBridge registered as "Android".
 */
class GameFragment : Fragment() {

    private lateinit var binding: FragmentGameBindingImpl
    private var fileUrl: String? = null

    /**
     * The loader's default domain; the tests load pages from appassets.androidplatform.net.
     */
    fun getHostName(): String = WebViewAssetLoader.DEFAULT_DOMAIN

    /** The page url of the photo that the camera is writing. */
    fun setFileUrl(url: String) {
        fileUrl = url
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentGameBindingImpl(null, inflater.inflate(R.layout.fragment_game, container, false))
        val repository = (requireActivity().application as MainApplication).appContainer.billingRepository
        binding.setFragment(this)
        binding.setViewModel(ViewModelProvider(this, BillingViewModel.BillingViewModelFactory(repository))
            .get(BillingViewModel::class.java))
        val subscriptionViewModel = ViewModelProvider(this, SubscriptionViewModel.SubscriptionViewModelFactory(repository))
            .get(SubscriptionViewModel::class.java)
        // The subscription state is tied to the fragment's lifecycle, and the model itself is used
        // only for this.
        lifecycle.addObserver(subscriptionViewModel.state)

        val context = requireContext()
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
            .addPathHandler("/media/", WebViewAssetLoader.InternalStoragePathHandler(context, mediaDir()))
            .build()
        val webView = binding.webView
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            // Urls outside the loader's host and paths get null, so the WebView fetches them
            // itself.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                assetLoader.shouldInterceptRequest(request.url)
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // The page asks for the microphone once recordAudio has the app's permissions.
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE in request.resources) {
                    request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                } else {
                    request.deny()
                }
            }
        }
        // The bridge is initialized before it is exposed to the page and before the page loads, so
        // calls from the page find its views and repository set.
        JavascriptBridge.instance.init(requireActivity(), this, repository, webView, binding.editText)
        webView.addJavascriptInterface(JavascriptBridge.instance, "Android")
        webView.loadUrl("https://${getHostName()}/assets/index.html")

        binding.playButton.setOnClickListener {
            binding.playButton.visibility = View.GONE
            binding.imageView.visibility = View.GONE
        }
        return binding.root
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results answer the page with nothing.
        if (resultCode != Activity.RESULT_OK) return
        val bridge = JavascriptBridge.instance
        when (requestCode) {
            bridge.photoRequestCode -> data?.data?.let { answerPage("PhotoEvent", copyToMedia(it)) }
            bridge.audioRequestCode -> data?.data?.let { answerPage("AudioEvent", copyToMedia(it)) }
            // The camera writes into the file whose url setFileUrl recorded, so no result data is
            // needed; the tests deliver null.
            bridge.cameraRequestCode -> fileUrl?.let { answerPage("PhotoEvent", it) }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result (an interrupted request) or any denied permission ends here; otherwise
        // the action that asked for the permissions runs again.
        if (grantResults.isEmpty() || grantResults.any { it != PackageManager.PERMISSION_GRANTED }) return
        val bridge = JavascriptBridge.instance
        when (requestCode) {
            bridge.photoRequestCode -> bridge.choosePhoto()
            bridge.audioRequestCode -> bridge.chooseAudio()
            bridge.cameraRequestCode -> bridge.takePhoto()
            bridge.recordRequestCode -> bridge.recordAudio()
        }
    }

    private fun mediaDir() = File(requireContext().cacheDir, "media")

    /** Copies picked content into cacheDir/media and returns the url that the page loads it from. */
    private fun copyToMedia(uri: Uri): String {
        val resolver = requireContext().contentResolver
        // Example: image/jpeg gives "jpg" and a ".jpg" suffix; an unknown type gives null, and
        // createTempFile then uses ".tmp".
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri))
        val dir = mediaDir().apply { mkdirs() }
        val file = File.createTempFile("_eduStudio_", extension?.let { ".$it" }, dir)
        // The !! throws if the resolver cannot open the uri.
        resolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        return "https://" + getHostName() + "/media/" + file.name
    }

    private fun answerPage(event: String, url: String) {
        // JSONObject.quote escapes quotes and backslashes, so the url arrives as one JavaScript
        // string literal.
        binding.webView.loadUrl("javascript:callbackFromAndroid(\"$event\", " + JSONObject.quote(url) + " );")
    }
}
