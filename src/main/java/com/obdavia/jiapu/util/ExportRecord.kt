package com.obdavia.jiapu.util

/**
 * 导出记录数据结构
 * 用于存储用户的导出历史记录。
 */
data class ExportRecord(
    val id: Long,                 // 记录 ID
    val familyId: Long,           // 家族 ID
    val familyName: String,       // 家族名称
    val surname: String,          // 姓氏
    val exportTime: Long,         // 导出时间戳
    val createTime: String,       // 创建日期字符串
    val category: String = "家谱", // 导出类别
    val style: String = "现代式",  // 导出样式
    val status: String = "已处理", // 处理状态
    val size: String = "A4 21*29.7(厘米)", // 输出尺寸与格式
    val pdfPath: String = "",     // 本地 PDF 存储路径
    val bizType: Int = 0,         // 业务类型
)
