/*
 * Shows a welcome screen that runs a fixed delay alongside a chain of two runtime permission
 * requests, location first and then storage, and opens WeexActivity only after both have finished.
 * The delay callback and the permission chain each set their own ready flag and then check the
 * other's, so whichever finishes second launches the main page. Any page and page-data extras this
 * screen received are passed on to WeexActivity.
 */
package com.jalredex.education.cschool.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.widget.Toast

import com.jalredex.education.cschool.R
import com.jalredex.education.weex.application.WeexApplication
import com.jalredex.education.weex.util.MTAStatService
import com.jalredex.education.weex.util.PermissionUtil
import com.jalredex.education.weex.util.StatusBarUtil
import com.jalredex.education.weex.util.ThreadPool

class WelcomeActivity : AppCompatActivity() {
    /**
     * Delay in milliseconds before waiting() marks the timer side as ready.
     */
    private var waittingTime = 1000L
    private var waittingBeReady = false
    private var permissionBeReady = false
    /**
     * The last permission requested. It is null before the first request, then location, then
     * storage, and it decides which step requestPermission takes next.
     */
    private var permission: String? = null
    var toast: Toast? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        StatusBarUtil.setStatusBarColor(this, 0xffdddddd.toInt())
        MTAStatService.startStatService(this)
        waiting()
        requestPermission()
    }

    private fun startWeexMain() {
        val intent = Intent(this, WeexActivity::class.java)
        // If an extra is absent, getStringExtra returns null and that null is put on the new
        // intent.
        intent.putExtra(WeexActivity.NEXT_PAGE, this.intent.getStringExtra(WeexActivity.NEXT_PAGE))
        intent.putExtra(WeexActivity.NEXT_PAGE_DATA, this.intent.getStringExtra(WeexActivity.NEXT_PAGE_DATA))
        startActivity(intent)
        // Finishing here keeps Back from returning to the welcome screen.
        finish()
    }

    private fun waiting() {
        ThreadPool.executeDelay(waittingTime, object : ThreadPool.ThreadPoolMethodCallBack {
            override fun callBack(methodName: String?, o: Any?) {
                waittingBeReady = true
                // If the permission chain is not done yet, requestPermission launches the main
                // page when it reaches its end.
                if (permissionBeReady) {
                    startWeexMain()
                }
            }
        })
    }

    // Requests location first, then storage; opens the main page once both steps are done and the delay has passed.
    private fun requestPermission() {
        if (TextUtils.equals(permission, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionBeReady = true
            if (waittingBeReady) {
                startWeexMain()
            }
        } else {
            // Trace: on the first call permission is null, so location is requested with 0x04. The
            // next call calls initLocation and switches to storage with 0x07. The call after that
            // sets the ready flag.
            var requestCode = 0x04
            if (TextUtils.equals(permission, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                WeexApplication.getApplication()?.initLocation()
                permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
                requestCode = 0x07
            }
            if (permission == null){
                permission = Manifest.permission.ACCESS_COARSE_LOCATION
                requestCode = 0x04
            }
            if (!PermissionUtil.isGranted(this@WelcomeActivity, permission!!)) {
                PermissionUtil.request(this@WelcomeActivity, requestCode, permission!!)
            } else {
                // The permission is already granted, so the method recurses to the next step
                // without showing a dialog.
                requestPermission()
            }
        }
    }

    fun requestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // An interrupted request answers with no results, which counts as a denial.
        if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            var permission = "获取权限失败"
            if (requestCode == 0x04) {
                permission = "获取定位权限失败"
            } else if (requestCode == 0x07) {
                permission = "获取存储权限失败"
            }
            permission += ",请赋予权限！"
            showToast(permission)
        }
        // The chain goes on whether the permission was granted or denied, so a denial only shows a
        // toast and does not stop startup.
        requestPermission()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        requestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun showToast(msg: String) {
        // Cancelling the previous toast stops messages from queuing up behind each other.
        if (toast != null) {
            toast!!.cancel()
        }
        toast = Toast.makeText(this, msg, Toast.LENGTH_LONG)
        toast!!.show()
    }

    override fun onResume() {
        super.onResume()
        // This label matches the one passed in onPause, so both calls refer to the same page.
        MTAStatService.onResume(this, "启动欢迎页面")
    }

    override fun onPause() {
        super.onPause()
        MTAStatService.onPause(this, "启动欢迎页面")
    }
}
