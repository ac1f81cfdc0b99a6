/*
 * Debug screen that picks the server the app talks to, the first page it opens and the data passed
 * to that page. On start, saved KeyStore values fill three text fields. A preset button or confirm
 * hands an address, path and parameter to startApp, which rebuilds the scheme from the https
 * checkbox, saves all three back and opens WelcomeActivity. removeHttp runs in both paths and also
 * sets the checkbox, so it must run before the checkbox is read.
 */
package com.jalredex.education.cschool.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout

import com.jalredex.education.cschool.R
import com.jalredex.education.weex.util.KeyStore
import com.jalredex.education.weex.util.StatusBarUtil
import com.jalredex.education.weex.util.cache.FileCache

class DebugActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_debug)
        StatusBarUtil.setStatusBarColor(this, 0xFFDDDDDD.toInt())

        // Hidden at start, so the first click on configPage shows the panel.
        findViewById<LinearLayout>(R.id.configPageMore).visibility = View.INVISIBLE

        //服务器地址
        val serve = KeyStore.getInstance(this).get("DOMAIN_NAME", "https://app.learning.example/apppro")
        // removeHttp also sets the https checkbox here; with the default value the box is checked
        // and the field shows "app.learning.example/apppro".
        findViewById<EditText>(R.id.inputPage).text = toEditable(removeHttp(serve))
        //页面地址
        val servePath = KeyStore.getInstance(this).get("DOMAIN_NAME_serve_file", "")
        findViewById<EditText>(R.id.inputPagePath).text = toEditable(servePath)
        //页面参数
        val serveParam = KeyStore.getInstance(this).get("DOMAIN_NAME_serve_param", "")
        findViewById<EditText>(R.id.inputPageParam).text = toEditable(serveParam)

        findViewById<Button>(R.id.formalPage).setOnClickListener {
            findViewById<CheckBox>(R.id.inputPageHttps).isChecked = true
            startApp("https://app.learning.example/apppro","","")
        }
        findViewById<Button>(R.id.testPage).setOnClickListener {
            findViewById<CheckBox>(R.id.inputPageHttps).isChecked = true
            startApp("https://app.learning.example/apppro-test","","")
        }
        findViewById<Button>(R.id.clearData).setOnClickListener {
            // Removes cached files and every KeyStore entry, so the next opening of this screen
            // falls back to the defaults read in onCreate.
            FileCache.deleteCacheFile()
            KeyStore.getInstance(this).clear()
        }
        // Toggle the extra config panel; https is checked while the panel is hidden
        findViewById<Button>(R.id.configPage).setOnClickListener {
            findViewById<LinearLayout>(R.id.configPageMore).visibility = if (findViewById<LinearLayout>(R.id.configPageMore).visibility == View.INVISIBLE) View.VISIBLE else View.INVISIBLE
            // Runs after the line above, so it reads the new visibility: showing the panel
            // unchecks https and hiding it checks https.
            findViewById<CheckBox>(R.id.inputPageHttps).isChecked = findViewById<LinearLayout>(R.id.configPageMore).visibility == View.INVISIBLE
        }
        findViewById<Button>(R.id.clearInputPage).setOnClickListener {
            findViewById<EditText>(R.id.inputPage).text = toEditable("192.168.1.")
        }
        findViewById<Button>(R.id.clearInputPagePath).setOnClickListener {
            findViewById<EditText>(R.id.inputPagePath).text = toEditable("")
        }
        findViewById<Button>(R.id.clearInputPageParam).setOnClickListener {
            findViewById<EditText>(R.id.inputPageParam).text = toEditable("")
        }
        findViewById<Button>(R.id.confirm).setOnClickListener {
            val serve = findViewById<EditText>(R.id.inputPage).text.toString()
            val servePath = findViewById<EditText>(R.id.inputPagePath).text.toString()
            val param = findViewById<EditText>(R.id.inputPageParam).text.toString()
            startApp(serve,servePath,param)
        }
    }

    private fun toEditable(text : String): Editable {
        return Editable.Factory.getInstance().newEditable(text)
    }

    // Strips the scheme and syncs the https checkbox with it
    private fun removeHttp(serve : String): String {
        var tmp = serve
        // The scheme may appear anywhere in the string, and every occurrence is removed. With
        // neither scheme present, the checkbox keeps the user's choice.
        if(serve.indexOf("http://") != -1){
            findViewById<CheckBox>(R.id.inputPageHttps).isChecked = false
            tmp = tmp.replace("http://","")
        }else if(serve.indexOf("https://") != -1){
            findViewById<CheckBox>(R.id.inputPageHttps).isChecked = true
            tmp = tmp.replace("https://","")
        }
        return tmp
    }

    private fun startApp(serverAddress: String,path : String,param : String){
        var serve = removeHttp(serverAddress)

        findViewById<EditText>(R.id.inputPage).text = toEditable(serve)
        findViewById<EditText>(R.id.inputPagePath).text = toEditable(path)
        findViewById<EditText>(R.id.inputPageParam).text = toEditable(param)

        serve = if(findViewById<CheckBox>(R.id.inputPageHttps).isChecked){
            "https://$serve"
        }else{
            "http://$serve"
        }
        // These keys are the ones onCreate reads, so the screen reopens with these values.
        KeyStore.getInstance(this).put("DOMAIN_NAME",serve)
        KeyStore.getInstance(this).put("DOMAIN_NAME_serve_file",path)
        KeyStore.getInstance(this).put("DOMAIN_NAME_serve_param",param)

        val intent = Intent(this, WelcomeActivity::class.java)
        // Path and parameter are both saved above and passed as extras to the next screen.
        intent.putExtra(WeexActivity.NEXT_PAGE,path)
        intent.putExtra(WeexActivity.NEXT_PAGE_DATA,param)
        startActivity(intent)
    }
}
