package com.norvefen.hady.data

/** نمط صفحة المصحف: نهاري أو ليلي. */
enum class MushafPageStyle { DAY, NIGHT }
