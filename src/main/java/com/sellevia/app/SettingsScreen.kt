package com.sellevia.app

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The settings tab: every field of Settings, saved at once, plus the account and the config. */
@Composable
fun SettingsScreen(pad: PaddingValues, settingsKey: Int) {
    val ctx = LocalContext.current
    var s by remember(settingsKey) { mutableStateOf(Store.loadSettings()) }
    // Each edit changes one field of the settings as stored now, so what the overlay or the
    // activity saved meanwhile is kept; a resume reads them again.
    fun update(change: Settings.() -> Settings) { s = Store.loadSettings().change(); Store.saveSettings(s) }
    LifecycleResumeEffect(settingsKey) {
        s = Store.loadSettings()
        onPauseOrDispose { }
    }

    Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Section("翻译引擎")
        Choice(listOf("free" to "免费", "deepl" to "DeepL", "openai" to "AI"), s.engine) { update { copy(engine = it) } }
        Field("DeepL Key", s.deeplKey) { update { copy(deeplKey = it) } }
        Field("AI 接口地址", s.oaBase) { update { copy(oaBase = it) } }
        Field("AI API Key", s.oaKey) { update { copy(oaKey = it) } }
        Field("AI 模型", s.oaModel) { update { copy(oaModel = it) } }
        Text("翻译风格", style = MaterialTheme.typography.labelMedium)
        Choice(listOf("general" to "通用", "academic" to "学术", "ecommerce" to "电商", "developer" to "开发"), s.profile) {
            update { copy(profile = it) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("源语言 ")
            LangPill(s.source, true, { update { copy(source = it) } }, Modifier.weight(1f))
            Text("  目标语言 ")
            LangPill(s.target, false, { update { copy(target = it) } }, Modifier.weight(1f))
        }

        HorizontalDivider()
        Section("剪贴板")
        Toggle("监听剪贴板", s.clipEnabled) { update { copy(clipEnabled = it) } }
        Choice(listOf("dialog" to "弹窗询问", "banner" to "横幅提示", "auto" to "自动翻译"), s.clipAction) {
            update { copy(clipAction = it) }
        }

        HorizontalDivider()
        Section("悬浮球")
        Toggle("显示悬浮球", s.overlayEnabled) { on ->
            update { copy(overlayEnabled = on) }
            when {
                !on -> ctx.stopService(Intent(ctx, FloatingTranslateService::class.java))
                OverlayPermission.canDraw(ctx) -> FloatingTranslateService.start(ctx)
                else -> ctx.startActivity(OverlayPermission.intent(ctx))
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("回复语言 ")
            LangPill(s.overlayReplyTarget, false, { update { copy(overlayReplyTarget = it) } }, Modifier.weight(1f))
        }
        Choice(listOf("normal" to "普通翻译", "ecommerce" to "电商快回", "study" to "学习词典"), s.overlayMode) {
            update { copy(overlayMode = it) }
        }
        Text("不透明度 ${"%.2f".format(s.overlayOpacity)}", style = MaterialTheme.typography.labelMedium)
        Slider(value = s.overlayOpacity, onValueChange = { update { copy(overlayOpacity = it) } }, valueRange = 0.35f..1f)

        HorizontalDivider()
        Section("账号与同步")
        AccountSection(ctx)

        HorizontalDivider()
        OutlinedButton(onClick = {
            RemoteConfig.refresh(ctx, force = true) { changed -> toast(ctx, if (changed) "配置已更新" else "配置没有变化") }
        }) { Text("更新配置") }
    }
}

@Composable
private fun AccountSection(ctx: Context) {
    var token by remember { mutableStateOf(Store.token) }
    var lastSync by remember { mutableStateOf(Store.lastSync) }
    var busy by remember { mutableStateOf(false) }
    // Pulls the cloud wordbook, merges it into the favourites and pushes the union back.
    fun sync(tok: String) {
        busy = true
        Cloud.pull(tok) { r ->
            r.onSuccess { data ->
                Sync.pullAndMerge(data) { msg ->
                    busy = false
                    lastSync = Store.lastSync
                    toast(ctx, if (msg == "ok") "同步完成" else msg)
                }
            }.onFailure { busy = false; toast(ctx, it.message ?: "同步失败") }
        }
    }

    val tok = token
    if (tok == null) {
        var email by remember { mutableStateOf("") }
        var password by remember { mutableStateOf("") }
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("邮箱") }, singleLine = true)
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("密码") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation())
        Button(enabled = !busy, onClick = {
            if (email.isBlank() || password.isBlank()) {
                toast(ctx, "请输入邮箱和密码")
                return@Button
            }
            busy = true
            Cloud.login(email.trim(), password) { r ->
                r.onSuccess { o ->
                    Store.saveAuth(o.getString("token"), o.optString("name"), o.optString("email"), o.getString("encKey"))
                    token = Store.token
                    sync(o.getString("token"))
                }.onFailure { busy = false; toast(ctx, it.message ?: "登录失败") }
            }
        }) { Text("登录") }
    } else {
        Text("${Store.userName.orEmpty()}  ${Store.userEmail.orEmpty()}", fontWeight = FontWeight.SemiBold)
        Text(if (lastSync > 0) "上次同步：" + SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(lastSync)) else "尚未同步",
            style = MaterialTheme.typography.bodySmall)
        Row {
            Button(enabled = !busy, onClick = { sync(tok) }) { Text("立即同步") }
            Spacer(Modifier.width(8.dp))
            TextButton(onClick = { Store.clearAuth(); token = null; lastSync = 0L }) { Text("退出登录") }
        }
    }
}

@Composable
private fun Section(title: String) =
    Text(title, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)

@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit) =
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)

@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun Choice(options: List<Pair<String, String>>, value: String, onPick: (String) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { (id, label) ->
            FilterChip(selected = value == id, onClick = { onPick(id) }, label = { Text(label) })
        }
    }
}
