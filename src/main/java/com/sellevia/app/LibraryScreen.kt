/*
 * Shows saved translation records as a two-tab list, with non-favorites under the first tab and
 * favorites under the second, narrowed by a search box. The records are read from Store once and
 * held in composition state. Tab index, query and that list are combined on every recomposition to
 * produce the visible view. Tapping a row passes the record to onPick. The heart button replaces
 * the whole list with the result of Store.toggleFav and then calls Sync.pushNow.
 */
package com.sellevia.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 「书库」页：顶部 Tab 切「译文 / 收藏」，下面是搜索栏，里面是选定视图的列表。
 * 点 item 交给 onPick；item 右侧心形图标可以把记录在两个视图之间来回切换。
 */
@Composable
fun LibraryScreen(pad: PaddingValues, onPick: (HistoryItem) -> Unit) {
    var tab by remember { mutableIntStateOf(0) }          // 0=译文, 1=收藏
    var query by remember { mutableStateOf("") }
    // Loaded only on first composition because remember has no keys. Afterwards the list changes
    // only when toggleFav's result is assigned below.
    var items by remember { mutableStateOf(Store.loadHistory()) }
    // Remembered so one formatter is reused across recompositions. The pattern has no year, so
    // records from different years at the same month-day and minute render identically.
    val dateFmt = remember { SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()) }

    Column(Modifier.fillMaxSize().padding(pad)) {
        TabRow(selectedTabIndex = tab) {
            Tab(tab == 0, { tab = 0 }, text = { Text("译文") })
            Tab(tab == 1, { tab = 1 }, text = { Text("收藏") })
        }

        // --- 搜索栏 ---
        OutlinedTextField(
            value = query, onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            singleLine = true,
            placeholder = { Text("搜索原文或译文…") },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            trailingIcon = {
                if (query.isNotEmpty()) IconButton(onClick = { query = "" }) {
                    Icon(Icons.Filled.Close, contentDescription = "清空")
                }
            },
        )

        // The tab test keeps only records whose fav equals (tab == 1). For example, a favorited
        // record on tab 0 gives false == true, so it is hidden there. Toggling a heart therefore
        // moves the row to the other tab. A blank or whitespace-only query keeps everything;
        // otherwise src or dst must contain it, ignoring case.
        val q = query
        // 按当前 Tab 筛出视图，再跟搜索词交（匹配原文或译文，大小写不敏感）
        val view = items.filter { (tab == 1) == it.fav }
            .filter { q.isBlank() || it.src.contains(q, true) || it.dst.contains(q, true) }

        // Reached both when there are no records and when the search matches nothing. The message
        // depends only on the tab, so a failed search on tab 0 reads as having no history.
        if (view.isEmpty()) Column(
            Modifier.fillMaxSize().padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(64.dp))
            Text(
                if (tab == 1) "还没有收藏，翻译后在译文旁点 ♥ 收藏" else "暂无历史记录",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium
            )
        } else LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            // Time serves as the lazy-list key and as the id passed to toggleFav, so each record's
            // time must be unique within the view.
            items(view, key = { it.time }) { h ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(dateFmt.format(Date(h.time)), color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(96.dp))
                    // weight(1f) gives the text all width left between the fixed 96dp date column
                    // and the heart button.
                    ListItem(
                        modifier = Modifier.weight(1f).clickable { onPick(h) },
                        headlineContent = { Text(h.src, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        supportingContent = { Text(h.dst, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            color = MaterialTheme.colorScheme.onSurfaceVariant) })
                    // 收藏/取消收藏 —— toggle (即使在「收藏」Tab 里也能在这里给记录取消收藏)
                    IconButton(onClick = { items = Store.toggleFav(h.time); Sync.pushNow() }) {
                        Icon(
                            if (h.fav) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                            contentDescription = if (h.fav) "取消收藏" else "收藏",
                            tint = if (h.fav) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}
