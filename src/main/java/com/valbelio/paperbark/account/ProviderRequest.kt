package com.valbelio.paperbark.account

/** An authorise URL to open for sign-in, and the flow its callback must answer. */
data class ProviderRequest(
    val url: String,
    val flow: ProviderFlow,
)
