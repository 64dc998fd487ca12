package com.example.chatkit

import androidx.lifecycle.ViewModelProvider
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/**
 * Robolectric gives each test a new Application, but lifecycle keeps the first one in
 * AndroidViewModelFactory's static instance, so every later ChatViewModel would read and write the
 * first test's storage. Cleared before the activity starts, each test begins as a fresh install.
 */
class FreshViewModelFactory : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }
                .set(null, null)
            base.evaluate()
        }
    }
}
