// Stand-in for Stripe's SetupIntentResult: the SetupIntent after a confirmation.
package com.stripe.android

import com.stripe.android.model.SetupIntent

class SetupIntentResult(val intent: SetupIntent)
