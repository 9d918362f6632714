/*
 * Describes the currencies a quote can be written in, with a name for each language. QuoteForm
 * looks up its chosen code in quoteCurrencies with first, so every code it holds must appear in
 * that list.
 */
package com.evneno.carrier

/**
 * A currency a carrier can quote in: its code, symbol and name in the three languages.
 */
data class CurrencyOption(
    val code: String,
    val symbol: String,
    val nameZh: String,
    val nameEn: String,
    val nameRu: String,
)

// USD and KZT are the repository's defaults; the others are what the app's carriers quote in.
val quoteCurrencies = listOf(
    CurrencyOption("USD", "$", "美元", "US dollar", "Доллар США"),
    CurrencyOption("KZT", "₸", "哈萨克斯坦坚戈", "Kazakhstani tenge", "Казахстанский тенге"),
    CurrencyOption("CNY", "¥", "人民币", "Chinese yuan", "Китайский юань"),
    CurrencyOption("RUB", "₽", "俄罗斯卢布", "Russian ruble", "Российский рубль"),
    CurrencyOption("KGS", "сом", "吉尔吉斯斯坦索姆", "Kyrgyzstani som", "Киргизский сом"),
)

/**
 * Picks the stored name through tr. For example, KZT in RU gives "Казахстанский тенге".
 */
fun currencyName(language: AppLanguage, option: CurrencyOption): String =
    tr(language, option.nameZh, option.nameEn, option.nameRu)
