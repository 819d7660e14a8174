// Stand-in for Firebase's ktx entry point object; the analytics and messaging stand-ins hang off it.
package com.google.firebase.ktx

object Firebase
