package com.sellevia.app

import android.view.View
import android.widget.AdapterView

/**
 * Saves the chosen spinner position's LANGS code into the settings' target field; positions must
 * align with LANGS.
 */
class PanelLangListener : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        val s = Store.loadSettings(); Store.saveSettings(s.copy(target = LANGS[pos].code))
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
