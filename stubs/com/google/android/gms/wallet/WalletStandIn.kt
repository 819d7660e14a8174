// The switch of the Google Pay stand-ins (this folder stands in for play-services-wallet, which
// cannot reach Google Pay here): whether the payment sheet returns a card. Unpaid by default, so
// the sheet is cancelled; only tests set it.
package com.google.android.gms.wallet

object WalletStandIn {
    @JvmStatic
    var paid = false
}
