/*
 * Shows a dialog that lets the reader jump to a place in the mushaf in one of three ways: by page
 * number, by juz from a grid, or by surah from a searchable list. The `tab` state picks which of
 * the three panels is drawn under the row of chips. Every route ends in `onJump` with a page, a
 * surah id and an ayah id, all read from the `MushafIndex` passed in. The dialog's own button only
 * calls `onDismiss`, so closing the dialog after a jump is up to the caller.
 */
package com.norvefen.hady.ui.quran

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.res.stringResource
import com.norvefen.hady.R
import com.norvefen.hady.quran.MushafIndex

// ── Jump dialog ───────────────────────────────────────────────────────────────

private enum class JumpTab { PAGE, JUZ, SURAH }

@Composable
fun MushafJumpDialog(
  index: MushafIndex,
  currentPage: Int,
  onDismiss: () -> Unit,
  onJump: (page: Int, surahId: Int, ayahId: Int) -> Unit,
) {
  // The dialog opens on the surah list, and the chosen tab is kept only while the dialog stays in
  // composition.
  var tab by remember { mutableStateOf(JumpTab.SURAH) }
  // The field is seeded from `currentPage` once, because `remember` has no key; a later change to
  // `currentPage` does not overwrite what the user typed.
  var pageInput by remember { mutableStateOf(currentPage.toString()) }
  var surahQuery by remember { mutableStateOf("") }

  // Text that does not parse, such as an empty field, makes this return without jumping. Any
  // number is clamped to the index's page range, so "0" jumps to page 1.
  fun goPage(pageText: String) {
    val p = pageText.toIntOrNull() ?: return
    val clamped = p.coerceIn(1, index.pageCount)
    // If the page is missing or has no ayahs, the surah and ayah ids sent to `onJump` fall back to
    // 0.
    val first = index.page(clamped)?.ayahs?.firstOrNull()
    onJump(clamped, first?.surahId ?: 0, first?.ayahId ?: 0)
  }

  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = {
      TextButton(onClick = onDismiss) { Text(stringResource(R.string.hifz_cancel)) }
    },
    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
    title = { Text(stringResource(R.string.jump_title)) },
    text = {
      Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        // Tab chips
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.spacedBy(6.dp),
          verticalAlignment = Alignment.Top,
        ) {
          // Each chip gets an equal weight, so the three tabs share the row evenly whatever their
          // label lengths.
          JumpTabChip(stringResource(R.string.index_tab_surahs), tab == JumpTab.SURAH, { tab = JumpTab.SURAH }, Modifier.weight(1f))
          JumpTabChip(stringResource(R.string.index_tab_juz),    tab == JumpTab.JUZ,   { tab = JumpTab.JUZ   }, Modifier.weight(1f))
          JumpTabChip(stringResource(R.string.index_tab_pages),  tab == JumpTab.PAGE,  { tab = JumpTab.PAGE  }, Modifier.weight(1f))
        }

        when (tab) {
          JumpTab.PAGE -> {
            Text(
              stringResource(R.string.jump_page_hint),
              color = MaterialTheme.colorScheme.onSurfaceVariant,
              style = MaterialTheme.typography.bodyMedium,
            )
            // Input is cut down to digits and at most three characters, so pasting "12a345" leaves
            // "123". An empty field is allowed here and is ignored by `goPage`.
            OutlinedTextField(
              value = pageInput,
              onValueChange = { pageInput = it.filter(Char::isDigit).take(3) },
              modifier = Modifier.fillMaxWidth(),
              label = { Text(stringResource(R.string.index_tab_pages)) },
              singleLine = true,
              keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Go),
              keyboardActions = KeyboardActions(onGo = { goPage(pageInput) }),
            )
            // Quick ±10/±1 nudge chips
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
              // Each nudge starts from the typed value, or from `currentPage` when the field is
              // empty. The result is clamped, so "5" nudged by -10 becomes "1". A nudge only
              // rewrites the field and does not jump.
              for (d in listOf(-10, -1, 1, 10)) {
                Surface(
                  modifier = Modifier.weight(1f).clickable {
                    val cur = pageInput.toIntOrNull() ?: currentPage
                    pageInput = (cur + d).coerceIn(1, index.pageCount).toString()
                  },
                  shape = RoundedCornerShape(12.dp),
                  color = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                  // Negative steps already carry their minus sign, so only positive steps get a
                  // "+" added.
                  Text(
                    if (d > 0) "+$d" else "$d",
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    textAlign = TextAlign.Center,
                  )
                }
              }
            }
            // This button does the same as the keyboard's Go action, both passing the current
            // field text to `goPage`.
            Surface(
              modifier = Modifier.fillMaxWidth().clickable { goPage(pageInput) },
              shape = RoundedCornerShape(14.dp),
              color = MaterialTheme.colorScheme.primary,
            ) {
              Text(
                stringResource(R.string.jump_go),
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                textAlign = TextAlign.Center,
              )
            }
          }

          JumpTab.JUZ -> {
            Text(
              stringResource(R.string.jump_juz_hint),
              color = MaterialTheme.colorScheme.onSurfaceVariant,
              style = MaterialTheme.typography.bodyMedium,
            )
            // The grid has five fixed columns, and its height is capped so the dialog stays within
            // the screen.
            LazyVerticalGrid(
              columns = GridCells.Fixed(5),
              modifier = Modifier.fillMaxWidth().heightIn(max = 340.dp),
              verticalArrangement = Arrangement.spacedBy(8.dp),
              horizontalArrangement = Arrangement.spacedBy(8.dp),
              contentPadding = PaddingValues(2.dp),
            ) {
              // Items are keyed by juz number. A tap jumps straight to the juz's start page and
              // its first surah and ayah.
              items(index.juzs, key = { it.juz }) { juz ->
                Surface(
                  modifier = Modifier.clickable { onJump(juz.pageStart, juz.start.surahId, juz.start.ayahId) },
                  shape = RoundedCornerShape(12.dp),
                  color = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                  Text(
                    juz.juz.toString(),
                    modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                    textAlign = TextAlign.Center,
                  )
                }
              }
            }
          }

          JumpTab.SURAH -> {
            OutlinedTextField(
              value = surahQuery,
              onValueChange = { surahQuery = it },
              modifier = Modifier.fillMaxWidth(),
              label = { Text(stringResource(R.string.index_tab_surahs)) },
              singleLine = true,
            )
            // The filter is recomputed only when the surah list or the query changes. The query is
            // trimmed first, so " 18 " matches surah id 18 exactly. Names are matched
            // case-sensitively and transliterations case-insensitively, and a blank query shows
            // every surah.
            val filtered = remember(index.surahs, surahQuery) {
              val q = surahQuery.trim()
              if (q.isBlank()) index.surahs else index.surahs.filter {
                it.name.contains(q) || it.transliteration.contains(q, ignoreCase = true) ||
                it.id.toString() == q
              }
            }
            LazyColumn(
              modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp),
              verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
              // Rows are keyed by surah id. A tap always targets ayah 1 on the surah's start page.
              items(filtered, key = { it.id }) { s ->
                Surface(
                  modifier = Modifier.fillMaxWidth().clickable { onJump(s.pageStart, s.id, 1) },
                  shape = RoundedCornerShape(12.dp),
                  color = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                  Text(
                    "${s.id}. ${s.name} · ${s.transliteration}",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                  )
                }
              }
            }
          }
        }
      }
    },
    properties = DialogProperties(usePlatformDefaultWidth = false),
  )
}

/**
 * Wraps `FilterChip` so that the label fills the chip's width and is centred, which keeps the
 * weighted chips looking uniform.
 */
@Composable
private fun JumpTabChip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
  FilterChip(
    selected = selected,
    onClick = onClick,
    label = { Text(label, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center) },
    modifier = modifier,
  )
}
