/*
 * Shows one Weex page per activity: onCreate builds a page address from a stored domain name and
 * the PAGE extra, renders it with a WXSDKInstance, and may at once stack a second WeexActivity for
 * the NEXT_PAGE extra. The activity is the instance's render listener, so its callbacks swap the
 * content frame between a waiting layout, the rendered Weex view and an error layout. Lifecycle
 * callbacks go to the current instance. Activity results and permission results are routed by
 * request code to AppModuleLogic and the media helpers. The install-permission flow keeps its
 * arguments in fields so that onActivityResult can resume it.
 */
package com.jalredex.education.cschool.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.Toast

import com.google.gson.Gson
import com.google.zxing.integration.android.IntentIntegrator
import com.jalredex.education.cschool.R
import com.jalredex.education.weex.application.WeexApplication
import com.jalredex.education.weex.dialog.ConfirmDialog
import com.jalredex.education.weex.dialog.WaitingDialog
import com.jalredex.education.weex.medialoader.SelectMediaUtil
import com.jalredex.education.weex.medialoader.pcmmp3.VoiceRecordUtil
import com.jalredex.education.weex.medialoader.video.VideoSelectUtil
import com.jalredex.education.weex.module.AppModuleLogic
import com.jalredex.education.weex.util.KeyStore
import com.jalredex.education.weex.util.Logger
import com.jalredex.education.weex.util.MTAStatService
import com.jalredex.education.weex.util.StatusBarUtil
import com.jalredex.education.weex.util.cache.FileCache
import com.taobao.weex.IWXRenderListener
import com.taobao.weex.WXSDKInstance
import com.taobao.weex.common.WXRenderStrategy

import java.io.File

class WeexActivity : AppCompatActivity(), IWXRenderListener {
    var weexContentLayout: FrameLayout? = null
    var weexView: View? = null
    /**
     * Starts as MAIN_PAGE and is overwritten by getUrl from the PAGE extra; it is also the name
     * reported to MTAStatService and compared in toNextPage.
     */
    var page: String = MAIN_PAGE
    var pageUrl: String = ""
    var mWXSDKInstance: WXSDKInstance? = null
    var toast: Toast? = null
    var waitingDialog: WaitingDialog? = null
    var broadcastReceiver: BroadcastReceiver? = null

    /**
     * When true, releasing the back key sends a "toBack" global event to the Weex page instead of
     * closing the activity; onException resets it so that the error view can still be left with
     * back.
     */
    var interceptBack: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_weex)
        //状态栏颜色
        StatusBarUtil.setStatusBarColor(this, resources.getColor(R.color.themeColor))
        MTAStatService.startStatService(this)
        initView()
        initLogic()
        // Runs after this page has started rendering, so the next page opens on top of it, and
        // this page is underneath when that one returns.
        toNextPage()
    }

    private fun initView() {
        weexContentLayout = findViewById<FrameLayout>(R.id.weex_content)
        waitingDialog = WaitingDialog(this)
    }

    private fun initLogic() {
        //界面
        pageUrl = getUrl()
        //有一动画缓加载渲染的界面
        if (!FileCache.getInstance().isHadFileCache(pageUrl)) {
            setContentWeexView(R.layout.activity_weex_waitting)
        }
        weexByUrl(pageUrl, getPageData())
    }

    private fun toNextPage() {
        var nextPage = intent.getStringExtra(NEXT_PAGE)
        var nextParam = intent.getStringExtra(NEXT_PAGE_DATA)
        // The next page is opened only if NEXT_PAGE is not blank and differs from the current
        // page, so a page that names itself does not open a copy of itself.
        if (nextPage != null && nextPage.trim().isNotEmpty() && !TextUtils.equals(nextPage, page)) {
            var intent = Intent(this, WeexActivity::class.java)
            intent.putExtra(PAGE, nextPage)
            if (nextParam != null) {
                intent.putExtra(DATA, nextParam)
            }
            // Its result comes back under REQUEST_BACK_PAGE and is forwarded to AppModuleLogic in
            // onActivityResult.
            startActivityForResult(intent, REQUEST_BACK_PAGE)
            overridePendingTransition(R.anim.anim_alpha_in, R.anim.anim_alpha_out)
        }
    }

    private fun getUrl(): String {
        // The domain comes from KeyStore and falls back to a built-in address when none is stored.
        val domainName = KeyStore.getInstance(this).get("DOMAIN_NAME", "https://app.campus.example/apppro")
        page = intent.getStringExtra(PAGE) ?: page

        //检测未登录就强制登录
        if (TextUtils.equals(page, MAIN_PAGE) || TextUtils.equals(page, LOGIN_PAGE)) {
            val selectSchool = KeyStore.getInstance(this).get("select_school", "null")
            page = if (TextUtils.equals(selectSchool, "null")) {
                LOGIN_PAGE
            } else {
                MAIN_PAGE
            }
        }
        // Exactly one slash joins the two parts either way: a domain with or without a trailing
        // slash both give domain/dist/app/index.js.
        return if (domainName.endsWith("/")) {
            domainName + "dist/app/" + page;
        } else {
            domainName + "/dist/app/" + page;
        }
    }

    /**
     * Parses the DATA extra as a JSON object into a raw HashMap; a missing value, an empty string
     * or the literal text "null" give an empty map.
     */
    fun getPageData(): HashMap<*, *> {
        val strData = intent.getStringExtra(DATA)
        return if (strData != null && !strData.isEmpty() && !TextUtils.equals(strData, "null")) {
            Gson().fromJson(
                strData,
                HashMap::class.java
            )
        } else HashMap<Any, Any>()

    }

    private fun initWeex() {
        // A reload (tapping the error view) replaces the instance, so the old one is destroyed.
        mWXSDKInstance?.onActivityDestroy()
        mWXSDKInstance = WXSDKInstance(this)
        mWXSDKInstance?.registerRenderListener(this)
    }

    fun weexByUrl(url: String, options: HashMap<*, *>) {
        // The options are turned back into a JSON string and passed to the page as its initial
        // data.
        var jsonInitData = Gson().toJson(options)
        Logger.i(this, url)
        // Each call creates a new instance in place of the last, and lifecycle callbacks go only to
        // the latest one.
        initWeex()
        // Rendering is asynchronous; the outcome arrives later through onViewCreated and
        // onRenderSuccess, or through onException.
        mWXSDKInstance?.renderByUrl(
            resources.getString(R.string.app_name), url,
            HashMap<String, Any>(), jsonInitData,
            WXRenderStrategy.APPEND_ASYNC
        )
    }

    private fun setContentWeexView(layoutId: Int) {
        // Inflates a placeholder layout, either the waiting layout or the error layout.
        var view = View.inflate(this, layoutId, null)
        setContentWeexView(view)
        // The lookup runs after the view has been added, so it finds the retry view inside the new
        // layout. A tap on it reruns initLogic, which rebuilds the address and replaces the
        // instance.
        var noDataWeex = findViewById<View>(R.id.weex_no_data)
        if (noDataWeex != null) {
            noDataWeex.setOnClickListener {
                initLogic()
            }
        }
    }

    private fun setContentWeexView(view: View) {
        // The old child starts fading out, all children are removed, and then the new view is
        // added full size and fades in.
        if (findViewById<FrameLayout>(R.id.weex_content).childCount > 0) {
            var alphaAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_alpha_out)
            findViewById<FrameLayout>(R.id.weex_content).getChildAt(0).startAnimation(alphaAnimation)
        }
        findViewById<FrameLayout>(R.id.weex_content).removeAllViews()
        findViewById<FrameLayout>(R.id.weex_content).addView(
            view,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        );
        var alphaAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_alpha_in)
        view.startAnimation(alphaAnimation)
    }

    override fun onViewCreated(instance: WXSDKInstance?, view: View?) {
        // Only keeps the root view; it is attached to the frame in onRenderSuccess.
        weexView = view
    }

    override fun onRenderSuccess(instance: WXSDKInstance?, width: Int, height: Int) {
        // Replaces any waiting or error layout with the rendered view, without an animation.
        findViewById<FrameLayout>(R.id.weex_content).removeAllViews()
        findViewById<FrameLayout>(R.id.weex_content).addView(
            weexView,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        );
    }

    override fun onRefreshSuccess(instance: WXSDKInstance?, width: Int, height: Int) {
    }

    override fun onException(instance: WXSDKInstance?, errCode: String?, msg: String?) {
        interceptBack = false
        // Any render exception shows the error layout, whose retry view, if present, starts the
        // load again.
        setContentWeexView(R.layout.activity_weex_error)
    }

    override fun onResume() {
        super.onResume()
        // Registers this activity with WeexApplication on every resume, so the activity held there
        // is the one resumed most recently.
        WeexApplication.setActivity(this)
        MTAStatService.onResume(this, page)
        mWXSDKInstance?.onActivityResume()
    }

    override fun onPause() {
        super.onPause()
        MTAStatService.onPause(this, page)
        mWXSDKInstance?.onActivityPause()
    }

    override fun onStop() {
        super.onStop()
        mWXSDKInstance?.onActivityStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        mWXSDKInstance?.onActivityDestroy()
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver)
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Back is handled only when this activity also saw the matching key press, so a release
        // whose press happened elsewhere goes to the default handling. keyDown is cleared on every
        // path.
        return if (keyDown && keyCode == KeyEvent.KEYCODE_BACK) {
            if (exitPage()) {
                keyDown = false
                true
            } else {
                keyDown = false
                super.onKeyUp(keyCode, event)
            }
        } else {
            keyDown = false
            super.onKeyUp(keyCode, event)
        }
    }

    private var keyDown: Boolean = false

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        keyDown = true
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Returns true only when the page has asked to intercept back and an instance exists;
     * otherwise the caller falls through to the default back behaviour, which closes the activity.
     */
    private fun exitPage(): Boolean {
        keyDown = false
        //到上一个页面
        if (interceptBack && mWXSDKInstance != null) {
            mWXSDKInstance?.fireGlobalEventCallback("toBack", HashMap())
            return true
        }
        return false
    }

    fun showToast(msg: String) {
        // The previous toast is cancelled, so a new message replaces it instead of waiting in a
        // queue.
        toast?.cancel()
        toast = Toast.makeText(this, msg, Toast.LENGTH_LONG)
        toast?.show()
    }

    var cropImagePath = ""

    /**
     * Type 1 asks for a 1:1 crop and type 2 for 16:9; any other type sets no aspect ratio.
     */
    fun openCrop(imgPath: String, type: Int) {
        //打开系统裁剪
        val intent = Intent("com.android.camera.action.CROP")
        val uri: Uri
        // From Android N on, the source image is shared through a FileProvider content URI with a
        // read grant; older versions use a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this,
                "com.jalredex.education.cschool.fileprovider", File(imgPath))
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            uri = Uri.fromFile(File(imgPath))
        }
        intent.setDataAndType(uri, "image/*")
        intent.putExtra("crop", "true")

        intent.putExtra("return-data", false)
        // The output file gets a timestamped name in the external cache directory, and
        // cropImagePath keeps its path so that onActivityResult can report it.
        val file = File(externalCacheDir.toString() + "/CropImage" + System.currentTimeMillis() + ".jpg")
        cropImagePath = file.absolutePath
        if (type == 1) {
            intent.putExtra("aspectX", 1)
            intent.putExtra("aspectY", 1)
        }
        if (type == 2) {
            intent.putExtra("aspectX", 16)
            intent.putExtra("aspectY", 9)
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file))
        intent.putExtra("scale", true)
        intent.putExtra("noFaceDetection", true) // no face detection
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivityForResult(intent, REQUEST_CROP)
    }

    /**
     * Hold the upgrade arguments across the trip to the system settings screen, so that
     * onActivityResult can retry or finish the upgrade.
     */
    var map: Map<String, Any>? = null
    var isForce: Boolean = false
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // On Android O and later: if the permission is granted, the upgrade runs; if it is refused
        // during a forced upgrade, the dialog is shown again; otherwise a toast reports that the
        // upgrade was stopped.
        if (requestCode == GET_UNKNOWN_APP_SOURCES) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (packageManager.canRequestPackageInstalls()) {
                    //允许权限
                    AppModuleLogic.versionUpgrade(mWXSDKInstance, map)
                } else if (isForce) {
                    requestInstallPackagesPermissions(map, isForce)
                } else {
                    showToast("获取安装应用权限失败，升级终止！")
                }
            }
        } else {
            if (requestCode == IntentIntegrator.REQUEST_CODE) {
                //扫描二维码
                AppModuleLogic.onActivityResult(this, requestCode, resultCode, data)
            }
            // Only a successful return that carries data is passed on.
            if (requestCode == REQUEST_BACK_PAGE && resultCode == Activity.RESULT_OK && data != null) {
                //第二个页面返回
                AppModuleLogic.onActivityResult(this, requestCode, resultCode, data)
            }
            // The cropped file is wrapped as a one-item "select_result" list and passed on under
            // the picker's request code. The original resultCode is kept, so a cancelled crop is reported as
            // cancelled.
            if (requestCode == REQUEST_CROP) {
                val intent = Intent()
                val paths = ArrayList<String>()
                paths.add(cropImagePath)
                intent.putStringArrayListExtra("select_result", paths)
                SelectMediaUtil.onActivityResult(this, SelectMediaUtil.RECORDER_SELECTMEDIA_REQUEST_CODE, resultCode, intent)
            }
            // Every result except the install-permission one is also offered to the media
            // helpers, which match on their own request codes.
            SelectMediaUtil.onActivityResult(this, requestCode, resultCode, data)
            VideoSelectUtil.onActivityResult(this, requestCode, resultCode, data)
            VoiceRecordUtil.onActivityResult(this, requestCode, resultCode, data)
        }
    }

    /**
     * Returns true only when the dialog was shown, that is on Android O and later with the install
     * permission missing. A false result means no permission step is pending. In the dialog,
     * choice 1 opens the settings screen; any other choice finishes the activity during a forced
     * upgrade and otherwise just closes the dialog.
     */
    fun requestInstallPackagesPermissions(map: Map<String, Any>?, isForce: Boolean): Boolean {
        this.map = map
        this.isForce = isForce
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!packageManager.canRequestPackageInstalls()) {
                ConfirmDialog(
                    this, "升级新版本，请赋予安装应用权限！", false,
                    "去设置", if (isForce) "退出" else "暂不升级", DialogInterface.OnClickListener { _, which ->
                        if (which == 1) {
                            //请求打开安装位置权限
                            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                            startActivityForResult(intent, GET_UNKNOWN_APP_SOURCES)
                        } else if (isForce) {
                            //强制升级则退出
                            finish()
                        }
                    }
                ).show()
                return true
            }
            return false
        }
        return false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request codes are split by range: 4096 and above go to SelectMediaUtil, 256 to 4095 go
        // to VideoSelectUtil, and lower codes go to VoiceRecordUtil. For example, code 300 is
        // routed to VideoSelectUtil.
        if (requestCode >= 1 shl 12) {
            //调用选择权限或选择类型的回调
            SelectMediaUtil.toRequestPermissionsResult(this, requestCode, permissions, grantResults)
        } else if (requestCode >= 1 shl 8) {
            //调用视频录制拍摄的回调
            VideoSelectUtil.toRequestPermissionsResult(this, requestCode, permissions, grantResults)
        } else {
            //调用语音录制的回调
            VoiceRecordUtil.toRequestPermissionsResult(this, requestCode, permissions, grantResults)
        }
    }

    companion object {
        /**
         * Intent extra keys: PAGE and DATA describe this page, and NEXT_PAGE and NEXT_PAGE_DATA
         * name a page to open on top of it.
         */
        val PAGE = "PAGE"
        val DATA = "DATA"
        val NEXT_PAGE = "NEXT_PAGE"
        val NEXT_PAGE_DATA = "NEXT_PAGE_DATA"
        /**
         * Request codes matched in onActivityResult: 100 for a returning child page, 101 for the
         * crop, 102 for the install-source settings screen.
         */
        val REQUEST_BACK_PAGE = 100
        val REQUEST_CROP = 101
        val TO_BACK_PAGE = "toBackPage"
        val ONLY_REFRESH_DATA = "onlyRefreshData"
        /**
         * Page paths appended to domain/dist/app/; getUrl switches between these two based on the
         * stored school.
         */
        val MAIN_PAGE = "index.js"
        val LOGIN_PAGE = "account/login.js"
        var PERMISSION_REQ_CODE_INSTALL_PACKAGES = 100
        var GET_UNKNOWN_APP_SOURCES = 102
    }
}
