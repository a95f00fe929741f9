/*
 * Initialises the key-value store, then the network layer, as the app process starts.
 */
package com.lornera.petmemo

import android.app.Application
import com.lornera.petmemo.net.http.NetworkManager
import com.lornera.petmemo.util.MMKVStore

class PetMemoApp : Application() {
    override fun onCreate() {
        super.onCreate()
        MMKVStore.init(this)
        NetworkManager.init(this)
    }
}
