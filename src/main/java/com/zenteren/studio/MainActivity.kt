/*
 * Sets the activity's content to the nav host layout through its generated binding, after
 * ImmersiveActivity's own onCreate setup has run.
 */
package com.zenteren.studio

import android.os.Bundle
import com.zenteren.studio.databinding.NavHostBindingImpl

/**
 * The launcher activity: its content is the nav host, whose fragment container shows GameFragment.
 */
class MainActivity : ImmersiveActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = NavHostBindingImpl(null, layoutInflater.inflate(R.layout.nav_host, null, false))
        setContentView(binding.root)
    }
}
