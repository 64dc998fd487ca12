/*
 * Exercises SettingsStore and ChatRepository against Robolectric's application context. Each check
 * builds a new store or repository to read back what an earlier one saved. Settings are seeded as
 * raw JSON in the chatkit-settings preferences under "value", so the test sees how loading merges
 * saved data with ProviderCatalog.
 */
package com.example.chatkit.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun settingsKeepKeysAndCustomProvidersAndRefreshBuiltins() {
        // A saved built-in with an outdated name, kind and model list but its own URL and key, and a
        // custom provider.
        context.getSharedPreferences("chatkit-settings", Context.MODE_PRIVATE).edit().putString(
            "value",
            """{"providers":[{"id":"openai","name":"Old","kind":"GEMINI","baseUrl":"http://proxy/v1","models":["old"],"apiKey":"sk-1","builtin":false},
               {"id":"mine","name":"Mine","baseUrl":"http://x/v1","apiKey":"k2"}],"lastModel":"old","unknown":1}""",
        ).commit()
        // Loading puts every catalog id first, in catalog order, and appends the custom provider
        // after them. The unknown top-level key is ignored.
        val loaded = SettingsStore(context).settings.value
        val catalog = ProviderCatalog.defaults()
        assertEquals(catalog.map { it.id } + "mine", loaded.providers.map { it.id })
        val openai = loaded.provider("openai")!!
        // The saved name, kind, models and builtin flag are replaced by the catalog's; only the
        // base URL and key survive.
        assertEquals(catalog[0].copy(baseUrl = "http://proxy/v1", apiKey = "sk-1"), openai)
        assertEquals("k2", loaded.provider("mine")!!.apiKey)
        assertEquals("old", loaded.lastModel)

        SettingsStore(context).update { it.copy(providers = it.providers + ProviderCatalog.newCustomProvider(2)) }
        val reloaded = SettingsStore(context).settings.value.providers
        // The catalog entries, "mine" and the new custom provider make 5, so the catalog holds
        // three here.
        assertEquals(5, reloaded.size)
        assertEquals(ProviderKind.OPENAI_COMPAT, reloaded.last().kind)
        assertEquals(false, reloaded.last().builtin)
    }

    @Test
    fun conversationsSurviveANewRepository() {
        val repository = ChatRepository(context)
        repository.upsert(Conversation("a", title = "A", updatedAt = 1))
        repository.upsert(Conversation("b", title = "B", updatedAt = 2))
        // updateInMemory alone does not persist; flush writes conversation "a", so the reopened
        // repository sees its message.
        repository.updateInMemory("a") { it.copy(messages = listOf(ChatMessage("m", Role.USER, "hi"))) }
        repository.flush("a")
        repository.delete("b")

        val reopened = ChatRepository(context)
        // The deleted "b" is gone from storage, leaving only "a".
        assertEquals(listOf("a"), reopened.conversations.value.map { it.id })
        assertEquals("hi", reopened.find("a")!!.messages.single().content)
        assertNull(reopened.find("b"))
    }
}
