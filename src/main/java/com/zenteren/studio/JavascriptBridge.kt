/*
 * Bridges a WebView page to the app: the page calls the @JavascriptInterface methods, which
 * forward billing work to a BillingRepository and start Android pickers, camera capture, links and
 * the soft keyboard through the stored activity and fragment. One shared instance is reached
 * through the companion's instance. init must run before any bridge call, because every method
 * reads lateinit fields that only init assigns. Results return to the page either as the JSON
 * string from getProductInfo or through javascript: URLs loaded into the WebView. Actions that
 * need a permission either request it or start their intent, and use the same request code for
 * both.
 */
package com.zenteren.studio

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.provider.MediaStore
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.zenteren.studio.ui.GameFragment
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * The private constructor means the only object is the one built in JavascriptBridgeHolder, and
 * callers reach it through instance.
 */
class JavascriptBridge private constructor() {

    /**
     * Assigned in init; reading it earlier throws UninitializedPropertyAccessException, and the
     * same holds for the other lateinit fields below.
     */
    lateinit var repository: BillingRepository

    lateinit var activity: Activity
    lateinit var fragment: GameFragment
    lateinit var webView: WebView
    lateinit var textField: TextView

    var savedText: String? = null

    private val logTag = "JSCommunication"

    /**
     * It can only be set from inside the class, and it is the package query value for the
     * subscriptions page.
     */
    var packageName = "com.zenteren.studio"
        private set

    /**
     * Each action passes its code to both requestPermissions and startActivityForResult, so one
     * number (1 to 4) names the action in both result callbacks.
     */
    val photoRequestCode = 1
    val audioRequestCode = 2
    val cameraRequestCode = 3
    val recordRequestCode = 4

    @JavascriptInterface
    fun PurchaseProduct(product_id: String) {


        // An unknown id gives null and only a log line.
        val productDetails = repository.getProductInfo(product_id)


        // Both checks look at the same lookup, so a null result is only logged and no purchase
        // flow starts.
        if (productDetails == null) {
            Log.d(logTag, "Product details are null")
        }
        else {
            Log.d(logTag,"Products details are not null")
        }

        if (productDetails != null) {
            // The purchase flow is launched from the stored activity.
            repository.makePurchase(activity, productDetails)
            Log.d(logTag,"starting purchase flow for SkuDetail:\n "+ productDetails)

        }
    }


    @JavascriptInterface
    fun getProductIds() {
        // The ids are only printed to standard output and nothing is returned to the page.
        val productsIdList = repository.getProductIds()
        for (i in productsIdList.indices) {
            println("Found product: ${productsIdList[i]}")
        }
    }

    @JavascriptInterface
    fun consumeProduct(productId: String) {
        println("3: $productId")
        repository.consumeProduct(productId)
    }

    @JavascriptInterface
    fun addProductId(id_list: Array<String>) {
        // Each id is added with the flag false, and updateProductInfo then runs once for the whole
        // batch; an empty array adds nothing but still triggers the refresh.
        for (id in id_list) {
            println("Added ID: $id")
            repository.addProductId(id, false)
        }
        repository.updateProductInfo()
    }

    @JavascriptInterface
    fun getProductInfo(id_list: Array<String>): String {
        println("GameFragment: getProductInfo")
        println("Tracing all the IDs")
        for (id in id_list) {
            println("id: $id")
        }
        println("...done!")

        // runBlocking holds the calling bridge thread until each repository lookup finishes, so
        // the page gets a complete answer from a synchronous call. The second and third lookups
        // fetch in-app and subscription purchases, selected by the true flag.
        val productsInfo = runBlocking { repository.getProductInfo(id_list) }
        val productsInfoInCollection = runBlocking { repository.getPurchasesInfo() }
        val productsInfoInCollectionSubs = runBlocking { repository.getPurchasesInfo(true) }
        val validItems = ArrayList<ProductInfo>()
        // Example: for ids A (bought) and B (not bought), A gets in-collection PURCHASED and its
        // purchaseTime as start date, while B keeps the start date 0.
        for (productInfo in productsInfo) {
            val resultProduct = ProductInfo(productInfo.sku)
            resultProduct.setTitle(productInfo.title)
            resultProduct.setPrice(productInfo.price)

            // get CollectedStatus
            val inCollectionItem =
                if (BillingRepository.subscriptionProductIds.contains(productInfo.sku))
                    // A sku listed in subscriptionProductIds is looked up among subscription
                    // purchases and any other sku among in-app purchases, so an id is only ever
                    // matched in one map.
                    productsInfoInCollectionSubs[productInfo.sku]
                else productsInfoInCollection[productInfo.sku]

            // 0 stays as the start date when no purchase matched.
            var startDate: Long = 0
            // The formatter is used only to make the purchase time readable in the log.
            val formatter = SimpleDateFormat("dd/M/yyyy hh:mm:ss")

            if (inCollectionItem != null) {
                Log.i(logTag, "Found purchase for product ${productInfo.sku}")
                Log.i(logTag, inCollectionItem.toString())
                Log.i(logTag, "Is Autorenewing? ${inCollectionItem.isAutoRenewing}")
                Log.i(logTag, "Date ${inCollectionItem.purchaseTime}")
                Log.i(logTag, "Date (readable)${formatter.format(inCollectionItem.purchaseTime)}")


                if (productInfo.sku.contains("sub_") || BillingRepository.subscriptionProductIds.contains(
                        productInfo.sku)) {
                    inCollectionItem.isAutoRenewing
                }

                resultProduct.setInCollection("PURCHASED")
                startDate = inCollectionItem.purchaseTime
            }
            resultProduct.setStartDate(startDate)

            validItems.add(resultProduct)
            println("${validItems.toString()}")
        }

        // The list's toString wraps the elements' toString in brackets separated by ", ", so two
        // products give {"r":[p1, p2]} and no products give {"r":[]}.
        return "{\"r\":${validItems.toString()}}"
    }

    @JavascriptInterface
    fun getPurchaesInfo() {
        repository.getPurchasesInfo()
    }

    @JavascriptInterface
    fun updateProductInfo() {
        repository.updateProductInfo()
    }

    @JavascriptInterface
    fun choosePhoto() {

        val storageStatus = ContextCompat.checkSelfPermission(fragment.requireContext(),android.Manifest.permission.READ_EXTERNAL_STORAGE)
        val listPermissionsNeeded: MutableList<String> = ArrayList()

        if (storageStatus!= PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (!listPermissionsNeeded.isEmpty()) {
            Log.i(logTag,"Asking for storage permission")
            for (p in listPermissionsNeeded) Log.i(logTag,p)
            fragment.requestPermissions(listPermissionsNeeded.toTypedArray(),
                photoRequestCode
            )
        } else {
            val photoPicker = Intent(Intent.ACTION_PICK)
            photoPicker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            photoPicker.type = "image/*"
            fragment.startActivityForResult(photoPicker, photoRequestCode)
        }
    }

    @JavascriptInterface
    fun chooseAudio() {

        val storageStatus = ContextCompat.checkSelfPermission(fragment.requireContext(),android.Manifest.permission.READ_EXTERNAL_STORAGE)
        val listPermissionsNeeded: MutableList<String> = ArrayList()

        if (storageStatus!= PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (!listPermissionsNeeded.isEmpty()) {
            Log.i(logTag,"Asking for storage permission")
            for (p in listPermissionsNeeded) Log.i(logTag,p)
            fragment.requestPermissions(listPermissionsNeeded.toTypedArray(),
                audioRequestCode
            )
        } else {
            val audioPicker = Intent(Intent.ACTION_GET_CONTENT)
            audioPicker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            audioPicker.type = "audio/*"
            fragment.startActivityForResult(audioPicker, audioRequestCode)
        }
    }

    @JavascriptInterface
    fun pingFromApp() {
        println("HTML >> Android App >> hello")
    }

    @JavascriptInterface
    fun pingStore() {
    }

    @JavascriptInterface
    fun openSubscriptionsPage() {
        Log.i(logTag, "JSCommunication: opening Subscriptions Page")
        // Bridge calls arrive off the main thread, so startActivity is posted to the WebView's UI
        // thread.
        webView.post(object : Runnable {
            override fun run() {
                Log.i(logTag, "runnable")
                val subscriptionsIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/account/subscriptions?package=$packageName")
                )
                activity.startActivity(subscriptionsIntent)
            }
        })
    }

    @JavascriptInterface
    fun openExternalWebPage(link: String) {
        Log.i(logTag, "JSCommunication: opening external link")
        val linkUri = Uri.parse(link)
        val scheme = linkUri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") {
            Log.w(logTag, "Ignoring external link that is not a web page")
            return
        }
        webView.post(object : Runnable {
            override fun run() {
                Log.i(logTag, "runnable")
                val linkIntent = Intent(Intent.ACTION_VIEW, linkUri)
                activity.startActivity(linkIntent)
            }
        })
    }

    @JavascriptInterface
    fun recordAudio() {
        Log.i(logTag, "Android.recordAudio()")

        val audioRecordStatus = ContextCompat.checkSelfPermission(fragment.requireContext(),android.Manifest.permission.RECORD_AUDIO)
        val modifySettingsStatus = ContextCompat.checkSelfPermission(fragment.requireContext(),android.Manifest.permission.MODIFY_AUDIO_SETTINGS)

        val listPermissionsNeeded: MutableList<String> = ArrayList()

        if (audioRecordStatus != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.RECORD_AUDIO)
        }
        if (modifySettingsStatus != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.MODIFY_AUDIO_SETTINGS)
        }

        if (!listPermissionsNeeded.isEmpty()) {
            Log.i(logTag, "Requesting permissions for audio recording")
            for (p in listPermissionsNeeded) Log.i(logTag, p)
            fragment.requestPermissions(
                listPermissionsNeeded.toTypedArray(),
                recordRequestCode
            )
        } else { // we have permissions, proceed
            // loadUrl must run on the WebView's thread, hence the post before calling the page's
            // startRecordingAndroid.
            webView.post(object : Runnable {
                override fun run() {
                    webView.loadUrl("javascript:document.startRecordingAndroid();")
                }
            })
        }
    }


    /**
     * Sends every change of the native field to the page as callbackFromAndroid("SetTextEvent",
     * text).
     */
    inner class TextChangeWatcher(myTextView: TextView) : TextWatcher {
        private var txtField: TextView

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            println("TEXTFIELD 4")
            // JSONObject.quote escapes and wraps the text, so He said "hi" arrives as "He said
            // \"hi\"" and cannot end the script string early.
            if (txtField.getText() != null) {
                // The text is quoted so that it forms a valid JavaScript string literal
                webView.loadUrl(
                    "javascript:callbackFromAndroid(\"SetTextEvent\", " + JSONObject.quote(txtField.getText()
                        .toString()) + " );"
                )
            } else {
                webView.loadUrl("javascript:callbackFromAndroid(\"SetTextEvent\", \"\" );")
            }
        }

        init {
            txtField = myTextView
        }
    }

    /**
     * DESELECT hides the keyboard after 200 ms. Any other message becomes the native field's text,
     * which then fires TextChangeWatcher and so sends SetTextEvent back to the page.
     */
    @JavascriptInterface
    fun setTextFieldFocus(message: String) {
        println("TEXTFIELD 3")
        println("Show Keyboard: $message")
        // This local value hides the textField property; the field is found by R.id.editText under
        // the WebView's root view, the same view init watches.
        val textField: EditText = webView.rootView.findViewById<EditText>(R.id.editText)
        if (message == "DESELECT") {
            textField.postDelayed(object : Runnable {
                override fun run() {
                    val imm: InputMethodManager =
                        activity.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(textField.windowToken, 0)
                }
            }, 200)
        } else {
            activity.runOnUiThread(SetTextRunnable(textField, message))
            // The keyboard is shown 200 ms later, after the runnable that sets the text and focus
            // has been queued on the UI thread.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    val imm: InputMethodManager =
                        activity.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(textField, InputMethodManager.SHOW_FORCED)
                }
            }, 200)

            println("editText has focus: " + (activity.getCurrentFocus() == textField))
            println("${activity.getCurrentFocus()}")
        }
    }

    /**
     * Replaces the field's text, moves the cursor to the end (index 3 for abc) and focuses the
     * field, and must run on the UI thread.
     */
    internal class SetTextRunnable(
        var txtField: EditText,
        var setFieldText: String,
    ) : Runnable {
        override fun run() {
            txtField.setText(setFieldText)
            txtField.setSelection(txtField.getText().length)
            txtField.requestFocus()
        }
    }

    @JavascriptInterface
    fun takePhoto() {
        Log.i(logTag, "Take Photo")

        val cameraStatus= ContextCompat.checkSelfPermission(fragment.requireContext(), android.Manifest.permission.CAMERA)
        val listPermissionsNeeded: MutableList<String> = ArrayList()
        
        if (cameraStatus!=PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.CAMERA)
        }

        if (!listPermissionsNeeded.isEmpty()) {
            Log.i(logTag, "Asking for camera permission")
            for (p in listPermissionsNeeded) Log.i(logTag, p)
            fragment.requestPermissions(listPermissionsNeeded.toTypedArray(),
                cameraRequestCode
            )
        } else { // we have permissions, proceed

            Log.i(logTag, "Permissions already granted. Proceeding with Intent")

            val takePhoto = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val context = fragment.requireContext()
            if (takePhoto.resolveActivity(context.packageManager) != null) {
                Log.i(logTag, "Camera found")
                // Create the File where the photo should go
                val tempPhotoPath: String
                val cache = fragment.requireContext().cacheDir

                val storageDir = File(cache, "media")
                // mkdirs also creates any missing parent directories under the cache directory.
                if (!storageDir.exists()) storageDir.mkdirs()
                Log.i(logTag, "Created directory")
                val tempPhoto = try {
                    // createTempFile puts a generated part between the prefix and the suffix, so
                    // each call gets a new file in cache/media.
                    File.createTempFile("_eduStudio_", "tempPhoto", storageDir)
                } catch (ex: IOException) {
                    // Error occurred while creating the File
                    Log.e(logTag, "Error creating temp file to store photo from camera")
                    null
                }
                Log.i(logTag, "Created file")
                if (tempPhoto != null) {
                    tempPhotoPath = "https://" + fragment.getHostName() + "/media/" + tempPhoto.getName()
                    // The camera app writes its output to the FileProvider content URI for the
                    // temp file, under the authority com.zenteren.studio.fileprovider.
                    takePhoto.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(fragment.requireContext(),
                            "com.zenteren.studio.fileprovider",
                            tempPhoto
                        )
                    )

                    fragment.setFileUrl(tempPhotoPath)

                    takePhoto.addFlags(0)
                    fragment.startActivityForResult(takePhoto, cameraRequestCode)
                }
            }
        }
    }

    /**
     * Assigns all five fields on the shared instance and then sets up the native text field.
     */
    fun init(
        argActivity: Activity,
        argFragment: GameFragment,
        argRepository: BillingRepository,
        argWebView: WebView,
        argTextField: TextView
    ) {
        JavascriptBridgeHolder.javascriptInterface.repository = argRepository
        JavascriptBridgeHolder.javascriptInterface.activity = argActivity
        JavascriptBridgeHolder.javascriptInterface.fragment = argFragment
        JavascriptBridgeHolder.javascriptInterface.webView = argWebView
        JavascriptBridgeHolder.javascriptInterface.textField = argTextField

        // Watch text field for changes and call getText() on change
        val text_field = webView.rootView.findViewById<TextView>(R.id.editText)
        // The or keeps the field's current input type and adds the no-suggestions and filter
        // flags.
        text_field.setInputType(text_field.getInputType() or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_VARIATION_FILTER)
        // Each call to init adds another watcher, so calling it twice would send every change to
        // the page twice.
        text_field.addTextChangedListener(TextChangeWatcher(text_field))
    }

    /**
     * The object is built on first access of the holder, and class loading makes that creation
     * happen once.
     */
    private object JavascriptBridgeHolder { val javascriptInterface = JavascriptBridge() }

    companion object {
        /**
         * lazy only forwards to the holder, so every read returns the same object.
         */
        val instance: JavascriptBridge by lazy { JavascriptBridgeHolder.javascriptInterface }
    }
}
