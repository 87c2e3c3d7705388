/*
 * Syncs only favorited history entries with a cloud copy, encrypting the upload with the stored
 * key. pullAndMerge decrypts an incoming blob if there is one and joins cloud and local favorites,
 * keeping the newest entry per source text. It rewrites local history and then calls pushNow.
 * pushNow encrypts up to 500 favorites, sends them through Cloud.push and records lastSync on
 * success. Both depend on Store.token and Store.encKey.
 */
package com.sellevia.app

import org.json.JSONArray
import org.json.JSONObject

// 划词收藏云同步：只双向同步划词收藏本
// 本地与云端收藏按词取并集去重，同词保留较新的一条；上传内容端侧加密。
object Sync {

    /**
     * A parse or decrypt failure skips both the merge and the push, so the cloud copy is kept, and
     * onDone gets its message.
     */
    fun pullAndMerge(cloudData: String?, onDone: (String) -> Unit = {}) {
        // 合并云端（端侧泛化到并集即可完成双向）
        if (cloudData != null) {
            try {
                var payload = JSONObject(cloudData)
                // Only payloads with a blob field are decrypted; a plain payload is read as it is.
                if (payload.has("blob")) {
                    val key = Store.encKey ?: throw IllegalStateException("本地缺少加密密钥，请退出后重新登录")
                    payload = JSONObject(Crypto.decryptFromB64(key, payload.getString("blob")))
                }
                // Reads "wordbook", else "favorites"; with neither, local history is untouched but
                // the push still runs.
                val incoming = payload.optJSONArray("wordbook") ?: payload.optJSONArray("favorites")
                if (incoming != null) {
                    val local = Store.loadHistory()
                    val byKey = mutableMapOf<String, HistoryItem>()
                    // 本地收藏
                    local.filter { it.fav }.forEach { h ->
                        val ex = byKey[h.src]
                        // Because of >=, an equal timestamp lets the later entry replace the
                        // earlier one.
                        if (ex == null || h.time >= ex.time) byKey[h.src] = h
                    }
                    // 云端收藏（并集）
                    for (i in 0 until incoming.length()) {
                        val o = incoming.getJSONObject(i)
                        // Entries whose w and src are both blank are skipped.
                        val src = o.optString("w", o.optString("src")).takeIf { it.isNotBlank() } ?: continue
                        val dst = o.optString("dst", "")
                        val eng = o.optString("engine", "free")
                        // A missing time becomes now, so that cloud entry beats any local copy of
                        // the word.
                        val time = o.optLong("t", o.optLong("time", System.currentTimeMillis()))
                        val nh = HistoryItem(src, dst, eng, time, true)
                        val ex = byKey[src]
                        if (ex == null || nh.time >= ex.time) byKey[src] = nh
                    }
                    // Keeps the newest 500 favorites first and appends non-favorites; saveHistory
                    // then caps the total at 1200.
                    val merged = byKey.values.sortedByDescending { it.time }.take(500)
                    Store.saveHistory(merged + local.filter { !it.fav })
                }
            } catch (e: Exception) { return onDone(e.message ?: "同步失败") }
        }
        // Also runs when cloudData is null, so local favorites are still uploaded.
        pushNow(onDone)
    }

    fun pushNow(onDone: (String) -> Unit = {}) {
        // Without a token it returns silently and onDone is never called.
        val token = Store.token ?: return
        val encKey = Store.encKey ?: return onDone("本地缺少同步加密密钥，请退出账号后重新登录")
        val wordbook = JSONArray()
        // take(500) follows the stored order, which is newest-first after a merge.
        Store.loadHistory().filter { it.fav }.take(500).forEach { h ->
            wordbook.put(JSONObject().put("w", h.src).put("t", h.time).put("dst", h.dst).put("engine", h.engine))
        }
        val savedAt = System.currentTimeMillis()
        // savedAt goes both inside the encrypted payload and in plain text beside the blob.
        val innerPayload = JSONObject().put("wordbook", wordbook).put("savedAt", savedAt)
        val blob = JSONObject()
            .put("v", 1)
            .put("blob", Crypto.encryptToB64(encKey, innerPayload.toString()))
            .put("savedAt", savedAt)
            .toString()
        // onDone gets "ok" on success or the error message on failure; lastSync changes only on
        // success.
        Cloud.push(token, blob) { r -> if (r.isSuccess) { Store.lastSync = System.currentTimeMillis(); onDone("ok") }; r.exceptionOrNull()?.let { onDone(it.message ?: "同步失败") } }
    }
}
