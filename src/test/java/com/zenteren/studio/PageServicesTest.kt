/*
 * Exercises the services that JavascriptBridge offers the page, through a started MainActivity and
 * Robolectric shadows: permission dialogs, media pickers, the camera, microphone recording, the
 * native text field and external links. Each flow ends with the javascript url the WebView last
 * loaded, which is compared with the callbackFromAndroid call built by pageCall. Picked media is
 * also read back through the WebView client, to show that the asset loader serves it. A fresh
 * application per test means cacheDir/media starts empty.
 */
package com.zenteren.studio

import android.Manifest.permission
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.inputmethod.InputMethodManager
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PageServicesTest {
    private val bridge get() = JavascriptBridge.instance
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView

    @Before
    fun setUp() {
        TestApp.clearProductLists()
        activity = TestApp.start()
        webView = activity.findViewById(R.id.webview)
    }

    /**
     * Builds the same string as GameFragment.answerPage, with quoting included.
     */
    private fun pageCall(event: String, value: String) =
        "javascript:callbackFromAndroid(\"$event\", " + JSONObject.quote(value) + " );"

    /** The user answers the last permission request with a grant. */
    private fun grantRequested(vararg expected: String) {
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(expected.toSet(), request.requestedPermissions.toSet())
        // Grants in the shadow application so that later permission checks pass, then delivers the
        // result as the system dialog would.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
    }

    private fun served(url: String): ByteArray? {
        // Only the url matters to the asset loader; the other members return fixed values.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Returns null when no path handler matches the url.
        return shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request)?.data?.readBytes()
    }

    private fun pickedMediaReachesPage(choose: () -> Unit, action: String, type: String, event: String) {
        choose()
        // the permission dialog starts, and no picker
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivityForResult.intent.action)
        // Exactly one activity was started, namely the permission dialog.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        grantRequested(permission.READ_EXTERNAL_STORAGE)

        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(action, picker.action)
        assertEquals(type, picker.type)

        val picked = Uri.parse("content://com.example.files/picked/1")
        val bytes = byteArrayOf(1, 2, 3, 4)
        // Makes openInputStream on the picked uri return these bytes.
        shadowOf(app.contentResolver).registerInputStream(picked, ByteArrayInputStream(bytes))
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(picked))

        // single() asserts that exactly one file was copied.
        val copied = File(app.cacheDir, "media").listFiles()!!.single()
        val url = "https://appassets.androidplatform.net/media/" + copied.name
        assertEquals(pageCall(event, url), shadowOf(webView).lastLoadedUrl)
        // The copied bytes come back through the /media/ path handler.
        assertArrayEquals(bytes, served(url))
    }

    @Test
    fun choosePhotoAsksPermissionThenPickedImageReachesPage() =
        pickedMediaReachesPage({ bridge.choosePhoto() }, Intent.ACTION_PICK, "image/*", "PhotoEvent")

    @Test
    fun chooseAudioAsksPermissionThenPickedAudioReachesPage() =
        pickedMediaReachesPage({ bridge.chooseAudio() }, Intent.ACTION_GET_CONTENT, "audio/*", "AudioEvent")

    @Test
    fun takePhotoWritesThroughFileProviderAndAnswersWithItsUrl() {
        // The permission is granted up front so that no dialog appears, and the capture intent is
        // given an activity that resolves it.
        shadowOf(app).grantPermissions(permission.CAMERA)
        val camera = ResolveInfo()
        camera.activityInfo = ActivityInfo().apply { packageName = "com.example.camera"; name = "Camera" }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)

        bridge.takePhoto()

        val capture = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.zenteren.studio.fileprovider", output.authority)
        val photo = File(app.cacheDir, "media").listFiles()!!.single()
        // The photo file is created before the camera starts, and its name ends in tempPhoto
        // rather than an extension.
        assertTrue(photo.name.startsWith("_eduStudio_") && photo.name.endsWith("tempPhoto"))
        assertEquals(photo.name, output.lastPathSegment)

        // A null result intent is enough, because the fragment answers with the url that
        // setFileUrl stored.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null)
        assertEquals(pageCall("PhotoEvent", "https://appassets.androidplatform.net/media/" + photo.name),
            shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun recordAudioAsksBothPermissionsThenStartsPageRecordingWithMicrophone() {
        bridge.recordAudio()
        grantRequested(permission.RECORD_AUDIO, permission.MODIFY_AUDIO_SETTINGS)
        // The start of recording is posted, so the looper must run before it reaches the WebView.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("javascript:document.startRecordingAndroid();", shadowOf(webView).lastLoadedUrl)

        var granted: Array<String>? = null
        // Stands in for the page's own microphone request, which the chrome client answers by
        // granting audio capture.
        shadowOf(webView).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://appassets.androidplatform.net/")
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() {}
        })
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), granted)
    }

    @Test
    fun textFieldTakesPageTextShowsKeyboardAndSendsEdits() {
        val editText = activity.findViewById<EditText>(R.id.editText)
        val keyboard = shadowOf(app.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)

        bridge.setTextFieldFocus("abc")
        // The text and focus changes are posted, and 200 ms lets them run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals("abc", editText.text.toString())
        assertEquals(3, editText.selectionStart)
        assertTrue(editText.hasFocus())
        assertTrue(keyboard.isSoftInputVisible)

        editText.append("\"d")
        // Each edit sends the whole text, with its quote escaped by JSONObject.quote.
        assertEquals(pageCall("SetTextEvent", "abc\"d"), shadowOf(webView).lastLoadedUrl)

        // DESELECT is handled as a command that hides the keyboard.
        bridge.setTextFieldFocus("DESELECT")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertFalse(keyboard.isSoftInputVisible)
    }

    @Test
    fun externalWebPageOpensOnlyWebLinks() {
        // The ftp link starts nothing; only the https one does, as the final null check shows.
        bridge.openExternalWebPage("ftp://example.org/file")
        bridge.openExternalWebPage("https://example.org/page")
        shadowOf(Looper.getMainLooper()).idle()

        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.org/page", opened.dataString)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun subscriptionsPageOpensStorePageForThePackage() {
        bridge.openSubscriptionsPage()
        shadowOf(Looper.getMainLooper()).idle()

        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://play.google.com/store/account/subscriptions?package=com.zenteren.studio", opened.dataString)
    }

    @Test
    fun pingFromAppPrintsHello() {
        assertEquals("HTML >> Android App >> hello", printedBy { bridge.pingFromApp() })
    }
}
