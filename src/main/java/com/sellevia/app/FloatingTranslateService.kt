package com.sellevia.app

import android.annotation.SuppressLint
import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.IBinder
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import kotlin.math.abs

/**
 * The floating overlay: a draggable bubble that opens a panel with the modes of the remote config
 * (normal translation, ecommerce replies, study dictionary). Views are built in code.
 */
class FloatingTranslateService : Service() {
    private lateinit var wm: WindowManager
    private var bubble: View? = null
    private var panel: View? = null
    private lateinit var input: EditText
    private lateinit var body: LinearLayout
    private lateinit var results: LinearLayout

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Store.init(this)
        RemoteConfig.init(this)
        wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!Store.loadSettings().overlayEnabled) {
            stopSelf()
            return START_NOT_STICKY
        }
        if (bubble == null) showBubble()
        return START_STICKY
    }

    override fun onDestroy() {
        bubble?.let { wm.removeView(it) }
        panel?.let { wm.removeView(it) }
        bubble = null; panel = null
        super.onDestroy()
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun accent() = try { Color.parseColor(RemoteConfig.current().accentColor) } catch (_: Exception) { Color.parseColor(RemoteConfig.fallback.accentColor) }

    private fun params(x: Int, y: Int, focusable: Boolean) = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        if (focusable) WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL else WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP or Gravity.START; this.x = x; this.y = y }

    /** A drag moves the window and reports its place when released; a touch without moving is a tap. */
    @SuppressLint("ClickableViewAccessibility")
    private fun draggable(handle: View, window: View, lp: WindowManager.LayoutParams, onTap: () -> Unit, onMoved: (Int, Int) -> Unit) {
        var downX = 0f; var downY = 0f; var startX = 0; var startY = 0; var moved = false
        handle.setOnTouchListener { _, e ->
            when (e.action) {
                MotionEvent.ACTION_DOWN -> { downX = e.rawX; downY = e.rawY; startX = lp.x; startY = lp.y; moved = false }
                MotionEvent.ACTION_MOVE -> {
                    val dx = (e.rawX - downX).toInt(); val dy = (e.rawY - downY).toInt()
                    if (abs(dx) > dp(6) || abs(dy) > dp(6)) moved = true
                    if (moved) { lp.x = startX + dx; lp.y = startY + dy; wm.updateViewLayout(window, lp) }
                }
                MotionEvent.ACTION_UP -> if (moved) onMoved(lp.x, lp.y) else onTap()
            }
            true
        }
    }

    private fun showBubble() {
        val view = TextView(this).apply {
            text = "译"
            textSize = 20f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(accent()) }
            layoutParams = LinearLayout.LayoutParams(dp(52), dp(52))
            contentDescription = "悬浮翻译"
        }
        val lp = params(Store.overlayX, Store.overlayY, false).apply { width = dp(52); height = dp(52) }
        draggable(view, view, lp, ::togglePanel) { x, y -> Store.overlayX = x; Store.overlayY = y }
        wm.addView(view, lp)
        bubble = view
    }

    private fun togglePanel() {
        panel?.let { wm.removeView(it); panel = null; return }
        val cfg = RemoteConfig.current()
        val s = Store.loadSettings()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(10), dp(12), dp(12))
            background = GradientDrawable().apply { cornerRadius = dp(16).toFloat(); setColor(Color.WHITE) }
            alpha = s.overlayOpacity
            minimumWidth = dp(300)
        }
        val header = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        header.addView(label(cfg.title, 16f, accent(), bold = true), LinearLayout.LayoutParams(0, -2, 1f))
        header.addView(Button(this).apply { text = "✕"; contentDescription = "关闭"; setOnClickListener { togglePanel() } })
        root.addView(header)
        root.addView(label(cfg.subtitle, 12f, Color.DKGRAY))
        val tabs = LinearLayout(this)
        val modeTitle = label("", 14f, Color.BLACK, bold = true)
        val modeSubtitle = label("", 12f, Color.DKGRAY)
        input = EditText(this).apply { hint = "输入文字"; minLines = 2 }
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        results = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        fun select(mode: OverlayModeConfig) {
            Store.saveSettings(Store.loadSettings().copy(overlayMode = mode.id))
            for (i in 0 until tabs.childCount) {
                val tab = tabs.getChildAt(i) as TextView
                val on = tab.tag == mode.id
                tab.setTextColor(if (on) Color.WHITE else Color.BLACK)
                tab.background = GradientDrawable().apply { cornerRadius = dp(8).toFloat(); setColor(if (on) accent() else Color.parseColor("#EEF0F8")) }
            }
            modeTitle.text = mode.title
            modeSubtitle.text = mode.subtitle
            results.removeAllViews()
            buildMode(mode.id)
        }
        cfg.modes.forEach { mode ->
            tabs.addView(label("${mode.icon} ${mode.label}", 13f, Color.BLACK).apply {
                tag = mode.id
                setPadding(dp(10), dp(6), dp(10), dp(6))
                setOnClickListener { select(mode) }
            }, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(6) })
        }
        listOf(tabs, modeTitle, modeSubtitle, input, body, results).forEach { root.addView(it) }
        select(cfg.modes.firstOrNull { it.id == s.overlayMode } ?: cfg.modes.first())
        val px = Store.overlayPanelX.takeIf { it >= 0 } ?: dp(16)
        val py = Store.overlayPanelY.takeIf { it >= 0 } ?: (Store.overlayY + dp(64))
        val lp = params(px, py, true)
        draggable(header, root, lp, {}) { x, y -> Store.overlayPanelX = x; Store.overlayPanelY = y }
        wm.addView(root, lp)
        panel = root
    }

    private fun buildMode(mode: String) {
        body.removeAllViews()
        val s = Store.loadSettings()
        val f = RemoteConfig.current().features
        when (mode) {
            "ecommerce" -> {
                body.addView(langSpinner(s.overlayReplyTarget, EcommerceLangListener()))
                if (f.aiReplies) body.addView(action("AI 回复") { text ->
                    show("正在生成回复…")
                    Engine.recommendReplies(text, Store.loadSettings().overlayReplyTarget) { replies, err ->
                        results.removeAllViews()
                        if (replies == null) show(err ?: "")
                        else replies.forEach { r -> show("【${r.tone}】${r.chinese}\n${r.reply}") { copy(r.reply) } }
                    }
                })
                RemoteConfig.current().ecommerceTemplates.forEach { t ->
                    body.addView(label("· $t", 13f, Color.BLACK).apply {
                        setPadding(0, dp(4), 0, dp(4))
                        setOnClickListener { translate(t, Store.loadSettings().overlayReplyTarget) }
                    })
                }
            }
            "study" -> {
                val row = LinearLayout(this)
                if (f.dictionary) row.addView(action("查词") { text ->
                    Dict.lookup(text, s.source) { r ->
                        results.removeAllViews()
                        r.onSuccess { d -> show(listOfNotNull(d.phonetic?.let { "/$it/" }).plus(d.explains).joinToString("\n")) }
                            .onFailure { show(it.message ?: "") }
                    }
                })
                if (f.tts) row.addView(action("朗读") { text -> Tts.speak(this, text, Store.loadSettings().source) })
                if (f.sentenceTranslation) row.addView(action("整句翻译") { text -> translate(text, Store.loadSettings().target) })
                body.addView(row)
            }
            else -> {
                body.addView(langSpinner(s.target, PanelLangListener()))
                body.addView(action("翻译") { text -> translate(text, Store.loadSettings().target) })
            }
        }
    }

    private fun langSpinner(code: String, listener: AdapterView.OnItemSelectedListener) = Spinner(this).apply {
        adapter = ArrayAdapter(this@FloatingTranslateService, android.R.layout.simple_spinner_dropdown_item, LANGS.map { it.label })
        setSelection(LANGS.indexOfFirst { it.code == code }.coerceAtLeast(0), false)
        onItemSelectedListener = listener
    }

    /** A button that acts on the panel's text; blank text only gives a short message. */
    private fun action(title: String, onText: (String) -> Unit) = Button(this).apply {
        text = title
        setOnClickListener {
            val t = input.text.toString().trim()
            results.removeAllViews()
            if (t.isEmpty()) show("请先输入文字") else onText(t)
        }
    }

    private fun translate(text: String, target: String) {
        val s = Store.loadSettings()
        results.removeAllViews()
        show("翻译中…")
        Engine.translate(s.request(text, "auto", target)) { res, err ->
            results.removeAllViews()
            if (res == null) show(err ?: "") else { show(res) { copy(res) }; copy(res) }
        }
    }

    private fun copy(text: String) {
        (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("t", text))
        Store.lastClip = text
        toast(this, "已复制 ✓")
    }

    private fun show(text: String, onClick: (() -> Unit)? = null) {
        results.addView(label(text, 13f, Color.BLACK).apply {
            setPadding(0, dp(4), 0, dp(4))
            onClick?.let { c -> setOnClickListener { c() } }
        })
    }

    private fun label(text: String, size: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    companion object {
        fun start(context: Context) {
            context.startService(Intent(context, FloatingTranslateService::class.java))
        }
    }
}
