/*
 * Loads province, city and area data, fills three NumberPicker wheels in a dialog and hands the
 * chosen names back through onPick. Changing the province refills the city wheel, which in turn
 * refills the area wheel. The selected indices live in local variables shared by the change
 * listeners and the confirm button. Empty levels show a single "—" entry, and confirm turns
 * missing entries into empty strings.
 */
package com.obdavia.jiapu.util

import android.app.Activity
import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.obdavia.jiapu.R

/**
 * 地区选择器（省市区三级联动滚轮）。
 *
 * 用法：
 *   RegionPickerDialog.show(this, title = "选择籍贯") { prov, city, area -> tv.text = ... }
 *
 * 有"取消"和"确认"按钮。
 */
object RegionPickerDialog {

    fun show(
        activity: Activity,
        title: String = "选择地区",
        onPick: (prov: String, city: String, area: String) -> Unit
    ) {
        val data = RegionDataHelper.load(activity)
        // With no data there is nothing to scroll, so a short toast asks for manual entry and no
        // dialog is shown.
        if (data.isEmpty()) {
            Toast.makeText(activity, "省市区数据加载失败，请手动输入", Toast.LENGTH_SHORT).show()
            return
        }

        val dv = activity.layoutInflater.inflate(R.layout.dialog_region_picker, null)

        val pProvince = dv.findViewById<NumberPicker>(R.id.np_province)
        val pCity = dv.findViewById<NumberPicker>(R.id.np_city)
        val pArea = dv.findViewById<NumberPicker>(R.id.np_area)

        // 辅助：刷新 NumberPicker（正确处理 displayedValues 和 range 的冲突）
        fun safeSetPicker(picker: NumberPicker, values: Array<String>) {
            // An empty list becomes one "—" item so the 0..size-1 range always has at least one
            // entry; the wheel is then set back to 0 and wrapping is turned off.
            val vals = values.ifEmpty { arrayOf("—") }
            // 必须先重置 displayedValues = null，否则 minValue/maxValue 不生效
            picker.displayedValues = null
            picker.minValue = 0
            picker.maxValue = vals.size - 1
            picker.displayedValues = vals
            picker.value = 0
            picker.wrapSelectorWheel = false
        }

        // 省份
        var selProv = 0
        var selCity = 0
        var selArea = 0

        // 辅助：刷新区列表
        fun refreshAreas(provIdx: Int, cityIdx: Int) {
            val cities = data.getOrNull(provIdx)?.city ?: emptyList()
            // The area list is used only when the city index is in range; for example, a province
            // with 3 cities and cityIdx 5 gives an empty list, and the wheel shows "—".
            val areas = if (cities.isNotEmpty() && cityIdx < cities.size) {
                cities[cityIdx].area ?: emptyList()
            } else emptyList()
            safeSetPicker(pArea, if (areas.isEmpty()) arrayOf("—") else areas.toTypedArray())
            selArea = 0
        }

        // 辅助：刷新市列表
        fun refreshCities(provIdx: Int) {
            val cities = data.getOrNull(provIdx)?.city ?: emptyList()
            val cityNames = if (cities.isEmpty()) arrayOf("—") else cities.map { it.name }.toTypedArray()
            safeSetPicker(pCity, cityNames)
            // The indices are reset to 0 to match the value safeSetPicker puts on the wheel, and
            // the area wheel is rebuilt from the first city.
            selCity = 0
            refreshAreas(provIdx, 0)
        }

        // 初始化省份
        val provNames = data.map { it.name }.toTypedArray()
        safeSetPicker(pProvince, provNames)
        selProv = 0
        refreshCities(0)

        // 省份变化 → 刷新市和区
        pProvince.setOnValueChangedListener { _, _, newVal ->
            selProv = newVal
            refreshCities(newVal)
        }

        // 市变化 → 刷新区
        pCity.setOnValueChangedListener { _, _, newVal ->
            selCity = newVal
            refreshAreas(selProv, newVal)
        }

        // 区变化
        pArea.setOnValueChangedListener { _, _, newVal ->
            selArea = newVal
        }

        val alertDialog = AlertDialog.Builder(activity)
            .setView(dv)
            .setCancelable(true)
            .create()

        val tvTitle = dv.findViewById<TextView>(R.id.tv_title)
        tvTitle.text = title

        // 取消
        dv.findViewById<View>(R.id.btn_cancel).setOnClickListener { alertDialog.dismiss() }

        // 确认
        dv.findViewById<View>(R.id.btn_confirm).setOnClickListener {
            // Names are read from data by the stored indices, not from the wheels. getOrNull turns
            // any out-of-range index, such as a placeholder row, into "", and a name equal to "—"
            // is also passed on as "".
            val prov = data.getOrNull(selProv)?.name ?: ""
            val city = data.getOrNull(selProv)?.city?.getOrNull(selCity)?.name ?: ""
            val area = data.getOrNull(selProv)?.city?.getOrNull(selCity)?.area?.getOrNull(selArea) ?: ""
            onPick(if (prov == "—") "" else prov, if (city == "—") "" else city, if (area == "—") "" else area)
            alertDialog.dismiss()
        }

        alertDialog.show()
    }

}
