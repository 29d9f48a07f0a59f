/*
 * When invoked, navigates to the route that Routes.client builds from the client's id, serving as
 * a row's click callback.
 */
package com.valbelio.paperbark.android.clients

import androidx.navigation.NavHostController
import com.valbelio.paperbark.android.core.Routes
import com.valbelio.paperbark.domain.Client

internal class ClientOpenAction(private val nav: NavHostController, private val client: Client) : () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.client(client.id))
    }
}
