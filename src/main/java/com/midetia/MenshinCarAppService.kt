package com.midetia

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.car.app.CarAppService
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.Session
import androidx.car.app.messaging.model.CarMessage
import androidx.car.app.messaging.model.ConversationCallback
import androidx.car.app.messaging.model.ConversationItem
import androidx.car.app.model.CarText
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Template
import androidx.car.app.validation.HostValidator
import androidx.core.app.Person
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import org.json.JSONObject

/**
 * The car host's side of car messaging. Every host is accepted, as for the car test host.
 */
class MenshinCarAppService : CarAppService() {
  override fun createHostValidator(): HostValidator = HostValidator.ALLOW_ALL_HOSTS_VALIDATOR

  override fun onCreateSession(): Session = MenshinCarSession()
}

/** While it lives, phone audio is paused for the car host. */
class MenshinCarSession : Session() {
  init {
    lifecycle.addObserver(object : DefaultLifecycleObserver {
      override fun onCreate(owner: LifecycleOwner) {
        MenshinCarHostState.connected = true
      }

      override fun onStart(owner: LifecycleOwner) {
        MenshinCarHostState.onActivated?.invoke()
      }

      override fun onDestroy(owner: LifecycleOwner) {
        MenshinCarHostState.connected = false
      }
    })
  }

  override fun onCreateScreen(intent: Intent): Screen = MenshinCarScreen(carContext)
}

/** Lists the cached inbox's conversations, with mark-read and text reply. */
class MenshinCarScreen(carContext: CarContext) : Screen(carContext) {
  private val main = Handler(Looper.getMainLooper())
  private val redraw = { main.post { invalidate() }; Unit }

  init {
    lifecycle.addObserver(object : DefaultLifecycleObserver {
      override fun onStart(owner: LifecycleOwner) {
        MenshinCarHostState.onInboxChanged = redraw
      }

      override fun onStop(owner: LifecycleOwner) {
        if (MenshinCarHostState.onInboxChanged === redraw) MenshinCarHostState.onInboxChanged = null
      }
    })
  }

  override fun onGetTemplate(): Template {
    val store = MenshinCarStore(carContext)
    val (session, inbox) =
      try {
        // Checked first so that an inactive session is shown as off instead of being disabled here.
        check(store.active(store.snapshot().optJSONObject("session")))
        MenshinCarMessaging.cachedInbox(carContext)
      } catch (_: Exception) {
        return MessageTemplate.Builder("Car messaging is off. Enable it on the phone while parked.")
          .setTitle("Menshin")
          .build()
      }
    val self = Person.Builder().setName(session.getString("displayName")).setKey(session.getString("userId")).build()
    val items = ItemList.Builder()
    val conversations = inbox.getJSONArray("conversations")
    for (index in 0 until conversations.length()) {
      items.addItem(conversation(session, self, conversations.getJSONObject(index)))
    }
    return ListTemplate.Builder().setTitle("Menshin messages").setSingleList(items.build()).build()
  }

  private fun conversation(session: JSONObject, self: Person, conversation: JSONObject): ConversationItem {
    val peer = Person.Builder().setName(conversation.getString("recipientName"))
      .setKey(if (conversation.has("recipientId")) conversation.getString("recipientId") else conversation.getString("recipientPhone")).build()
    val messages = MenshinCarNotifications.history(conversation).map { message ->
      val outgoing = message.optString("direction", "incoming") == "outgoing"
      CarMessage.Builder()
        .setSender(if (outgoing) self else peer)
        .setBody(
          CarText.create(
            if (message.optString("kind", "text") == "audio") "Voice note (audio). Play it in Menshin when parked."
            else message.getString("text")
          )
        )
        .setReceivedTimeEpochMillis(message.getLong("receivedAt"))
        .setRead(message.getBoolean("read"))
        .build()
    }
    val sessionId = session.getString("sessionId")
    val conversationId = conversation.getString("id")
    return ConversationItem.Builder()
      .setId(conversationId)
      .setTitle(CarText.create(conversation.getString("recipientName")))
      .setSelf(self)
      .setGroupConversation(false)
      .setMessages(messages)
      .setConversationCallback(object : ConversationCallback {
        override fun onMarkAsRead() = queue(sessionId, conversationId, "read", null)

        override fun onTextReply(replyText: String) = queue(sessionId, conversationId, "reply", replyText)
      })
      .build()
  }

  private fun queue(sessionId: String, conversationId: String, type: String, text: String?) {
    val context = carContext.applicationContext
    Thread {
      try {
        MenshinCarMessaging.queueConversation(context, sessionId, conversationId, type, text)
      } catch (_: Exception) {
      }
    }.start()
  }
}
