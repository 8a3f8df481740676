/*
 * Displays a QR code that encodes a given URL and lets the user save that image to the gallery.
 * The URL comes in through newInstance and is read back from the arguments when the view is
 * created. The bitmap built at that point is the one the copy button saves. Saving checks the
 * write-storage permission first and asks for it when it is missing.
 */
package com.galnoro.mome.ui.main

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast

import com.github.dfqin.grantor.PermissionListener
import com.github.dfqin.grantor.PermissionsUtil
import com.galnoro.mome.R
import com.galnoro.mome.ScannerUtils

import net.glxn.qrgen.android.QRCode

class ShareActivityFragment: Fragment() {

    private lateinit var rootView: View
    /**
     * Empty until newInstance sets it; onCreateView replaces it with the argument when one is
     * present.
     */
    private var url:String = ""
    /**
     * Assigned in onCreateView, so requestWrite works only once the view exists, which is always
     * the case for button taps.
     */
    public lateinit var qrcode: Bitmap
    companion object {
        fun newInstance(_url:String): Fragment {
            val share = ShareActivityFragment()
            share.url = _url
            // Kept in the arguments too, so a fragment the system recreates has it.
            share.arguments = Bundle().apply { putString("url", _url) }
            return share

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView= inflater.inflate(R.layout.fragment_share_activity, container, false)
        // Prefers the argument and falls back to the field.
        url = arguments?.getString("url") ?: url
        qrcode = QRCode.from(url).bitmap()
        rootView.findViewById<ImageView>(R.id.img_qrcode).setImageBitmap(qrcode)
        rootView.findViewById<Button>(R.id.btn_copy).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                requestWrite()
            }
        })

        return rootView
    }

    /**
     * With the permission already held it saves at once; otherwise it asks, saves on grant and
     * shows a toast on denial. The context is cast to Activity for the request.
     */
    private fun requestWrite(){
        if (PermissionsUtil.hasPermission(context!!,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            ScannerUtils.saveImageToGallery(context!!, qrcode, ScannerUtils.ScannerType.MEDIA)
        }else{
            PermissionsUtil.requestPermission(context as Activity?, object:PermissionListener {
                override fun permissionGranted(permissions: Array<out String>) {
                    ScannerUtils.saveImageToGallery(context!!, qrcode, ScannerUtils.ScannerType.MEDIA)
                }

                override fun permissionDenied(permissions: Array<out String>) {
                    Toast.makeText(context,"请授权存储权限",Toast.LENGTH_SHORT).show()
                }

            },Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }


}
