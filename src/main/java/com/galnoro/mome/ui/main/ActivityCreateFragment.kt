/*
 * A fragment that collects a title, a description and one cropped banner image, then uploads them
 * in a multipart request and passes the parsed result to the host activity. The host must
 * implement OnCreateActivity, which onAttach checks by casting. Picking an image opens
 * ImagePicker's grid activity. onActivityResult stores the chosen path in picture and previews it,
 * and createActive will not upload until that path is set. A successful response reaches the host
 * as a generated Activity, while the back button reports null through the same callback. The
 * OnPost callbacks are a second route that ends in the same callback or in snackbars.
 */
package com.galnoro.mome.ui.main

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageGridActivity
import com.lzy.imagepicker.view.CropImageView
import com.galnoro.model.Activity
import com.galnoro.mome.MoMeApplication
import com.galnoro.mome.R
import com.galnoro.mome.newservice.RetrofitFactory
import com.galnoro.mome.newview.base.GlideImageLoader
import com.galnoro.mome.server.OnPost

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Response

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ActivityCreateFragment : Fragment(), OnPost {
    private var rootView: View? = null
    /**
     * Local file path of the picked banner. It stays empty until onActivityResult sets it, and
     * createActive treats a blank value as no picture.
     */
    private var picture: String = ""
    private var mCallback: OnCreateActivity? = null

    interface OnCreateActivity {
        fun onCreateActivity(activity: Activity?)
    }

    companion object {
        fun newInstance(): ActivityCreateFragment {
            return ActivityCreateFragment()
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        try {
            // The host activity is cast, not the context passed in. A host without
            // OnCreateActivity fails at attach with a message naming the activity.
            mCallback = activity as OnCreateActivity
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement OnCreateActivity")
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_activity_create, container, false)
        rootView!!.findViewById<Button>(R.id.btn_create_activity).setOnClickListener {
            val title = requireView().findViewById<EditText>(R.id.et_activity_title).text.toString()
            val description = requireView().findViewById<EditText>(R.id.et_activity_description).text.toString()
            // Only title and description are checked here. createActive checks them again together
            // with the picture, so a click with both filled but no picture shows the need-picture
            // message.
            if (title.isNotBlank() && description.isNotBlank()) {
                createActive()
            } else {
                Snackbar.make(rootView!!, R.string.msg_need_title_and_description, Snackbar.LENGTH_LONG).show()
            }
        }
        // Picture
        rootView!!.findViewById<ImageView>(R.id.uppicture).setOnClickListener {
            selectPicture()
        }

        return rootView
    }


    // Support fragment 28 has no requireView().
    private fun requireView() = view!!

    fun selectPicture() {
        val instance: ImagePicker = ImagePicker.getInstance()
        instance.setImageLoader(GlideImageLoader())
        instance.setSaveRectangle(true)
        instance.setMultiMode(false)

        instance.isShowCamera = true;  //显示拍照按钮
        instance.isCrop = true //允许裁剪
        instance.setStyle(CropImageView.Style.RECTANGLE)

        // The crop frame and the saved output are both 1080 by 560 pixels, so the saved banner has
        // the same size as the crop frame.
        instance.focusWidth = 1080   //裁剪框的宽度。单位像素
        instance.focusHeight = 560 //裁剪框的高度。单位像素
        instance.outPutX = 1080      //保存文件的宽度。单位像素
        instance.outPutY = 560 //保存文件的高度。单位像素


        val intent = Intent(context, ImageGridActivity::class.java)
        // Request code 10 is never compared in onActivityResult, which matches on the result code
        // only.
        startActivityForResult(intent, 10)
    }

    fun createActive() {
        val title = requireView().findViewById<EditText>(R.id.et_activity_title).text.toString()
        val description = requireView().findViewById<EditText>(R.id.et_activity_description).text.toString()

        // All three values must be non-blank. Any blank one falls through to the need-picture
        // message at the end.
        if (title.isNotBlank() && description.isNotBlank() && picture.isNotBlank()) {
            val banner: File = File(picture)
            // The image file is sent as octet-stream under the form field "banner" with its own
            // file name. Title and description go as separate text parts.
            val photoFile: RequestBody = RequestBody.create(MediaType.parse("application/octet-stream"), banner)
            val filepart: MultipartBody.Part = MultipartBody.Part.createFormData("banner", banner.name, photoFile)
            val nameItem = RequestBody.create(MediaType.parse("multipart/form-data"), title)
            val descItem = RequestBody.create(MediaType.parse("multipart/form-data"), description)

            // The call runs on the IO scheduler and its result is observed on the main thread,
            // because the callback and snackbars touch views.
            RetrofitFactory.service.doCreateActive(MoMeApplication.instance.access_token, nameItem, descItem, filepart).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ resp: Response<Any> ->
                        if (resp.isSuccessful) {
                            // The body arrives untyped, so Gson turns it back into a JSON tree for
                            // Activity.generate. asJsonObject throws if the body is not a JSON
                            // object.
                            val json = Gson().toJsonTree(resp.body()).asJsonObject
                            val data = Activity.generate(json)
                            mCallback!!.onCreateActivity(data)
                        } else {
                            // On an HTTP error the error body is read as text. If it parses to an
                            // object with "info", that element is shown through toString, so
                            // {"info":"name taken"} appears with its JSON quotes as "name taken".
                            // A missing or unparseable body falls back to the generic failure
                            // message.
                            val errorJsonStr = resp.errorBody()?.charStream()?.readText()
                            val responseBody = if (errorJsonStr != null) JsonParser().parse(errorJsonStr) else null
                            if (responseBody != null && responseBody.isJsonObject && responseBody.asJsonObject.has("info")) {
                                val errorInfo = responseBody.asJsonObject.get("info")
                                Snackbar.make(rootView!!, errorInfo.toString(), Snackbar.LENGTH_SHORT).show()
                            } else {
                                Snackbar.make(rootView!!, R.string.msg_create_activity_failed, Snackbar.LENGTH_SHORT).show()
                            }
                        }
                    }, { Snackbar.make(rootView!!, R.string.msg_create_activity_failed, Snackbar.LENGTH_SHORT).show() })
        } else {
            // The message names only the picture, even when title or description is blank. From
            // the create button this branch means no picture has been chosen.
            Snackbar.make(rootView!!, R.string.msg_need_picture, Snackbar.LENGTH_LONG).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the ImagePicker items result with data is handled. Multi mode is off, so index 0 is
        // the single chosen image.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS && data != null) {
            @Suppress("UNCHECKED_CAST")
            val images = data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS) as ArrayList<ImageItem>
            this.picture = images[0].path
            // The preview is loaded into the same image view that opens the picker.
            Glide.with(this).load(this.picture).into(rootView!!.findViewById<ImageView>(R.id.uppicture))

        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.create_title_back).setOnClickListener {
            // Back navigation reuses the create callback with null, so null tells the host that no
            // activity was created.
            mCallback?.onCreateActivity(null)
        }
    }

    private fun showProgress(show: Boolean) {
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        requireView().findViewById<ProgressBar>(R.id.login_progress).visibility = if (show) View.VISIBLE else View.GONE
        requireView().findViewById<ProgressBar>(R.id.login_progress).animate()
                .setDuration(shortAnimTime)
                .alpha((if (show) 1 else 0).toFloat())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator?) {
                        if (requireView().findViewById<ProgressBar>(R.id.login_progress) == null) return
                        requireView().findViewById<ProgressBar>(R.id.login_progress).visibility = if (show) View.VISIBLE else View.GONE
                    }
                })
    }

    override fun onUploadSuccess(result: JsonElement) {
        // The result counts as a created activity only if it has both "activity_id" and "siteIds".
        // Otherwise the missing-id message is shown.
        if (result.asJsonObject.has("activity_id") && result.asJsonObject.has("siteIds")) {
            val data = Activity.generate(result.asJsonObject)
            mCallback?.onCreateActivity(data)

            val et_activity_description = requireView().findViewById<EditText>(R.id.et_activity_description)
           HideKeyboard(et_activity_description)
            Toast.makeText(context, R.string.msg_create_activity_success, Toast.LENGTH_SHORT).show()
        } else {
            Snackbar.make(rootView!!, R.string.msg_create_result_id_null, Snackbar.LENGTH_SHORT).show()
        }

    }

    /**
     * Hides the soft keyboard for v's window when the input method manager reports it is active,
     * then gives focus to v.
     */
    fun  HideKeyboard(v:View){
        val imm = v.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm.isActive) {
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken() , 0)
        }
        v.requestFocus()
    }
    override fun onUploadError(errorCode: Int, msg: String, info: String) {
        // The code and info are shown, but msg is not.
        Snackbar.make(rootView!!, "Create Error $errorCode: $info", Snackbar.LENGTH_SHORT).show()
    }

    override fun onUploadFailed(result: JsonElement) {
        Snackbar.make(rootView!!, "Create Error", Snackbar.LENGTH_SHORT).show()
    }

    override fun onUploadFinished() {
    }


}
