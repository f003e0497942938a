package com.pelrarel.ignition.common.ipcevent;

import android.content.Context;
import android.content.Intent;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.pelrarel.ignition.application.api.ipcclient.IPCEventPublishService;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide registry of handlers for each BusEvent, held in static maps.
 */
public class EventBus
{
  private static final String LOG_TAG = "EventBus";
  /**
   * Concurrent map with copy-on-write lists, so publishing can walk the handlers while others
   * subscribe or unsubscribe.
   */
  private static final Map<BusEvent, List<IBusEventHandler>> eventHandlerMap = new ConcurrentHashMap<>();

  /**
   * Adds an event and its handler to the internal map. Event name and Object are resolved through
   * convenience classes accessed through {@code BusEvent}. If the internal map does not contain the
   * Event a new entry is generated. Double Events with different Handlers can be added to Map. Double
   * Handlers for different Events can be added. Double Entries of the same Event with same Handler are
   * not allowed.
   *
   * @param busEvent Event to add to the handler
   * @param handler  IBusEventHandler to add to a give Event
   */
  private static void subscribe(BusEvent busEvent, IBusEventHandler handler)
  {
    // Check and insert are two separate steps; they are kept atomic only because callers go
    // through synchronized handleBusEventSubscribe.
    if (!eventHandlerMap.containsKey(busEvent))
    {
      eventHandlerMap.put(busEvent, new CopyOnWriteArrayList<IBusEventHandler>());
      Logger.get().d(LOG_TAG, "subscribe(): created new map entry for busEvent " + busEvent.getEventName());
    }

    List<IBusEventHandler> handler_list = eventHandlerMap.get(busEvent);
    if (handler_list != null && !handler_list.contains(handler))
    {
      handler_list.add(handler);
      Logger.get().d(LOG_TAG, "subscribe(): add new handler for busEvent " + busEvent + ", handler is: " + handler.toString());
    }
    else
    {
      Logger.get().d(LOG_TAG, "subscribe(): already subscribed to: " + handler.toString());
    }
  }

  /**
   * Removes a given IBusEventHandler for a given BusEvent from the internal map.
   *
   * @param busEvent BusEvent to remove the handler for
   * @param handler  IBusEventHandler to remove a give BusEvent
   */
  private static void unsubscribe(BusEvent busEvent, IBusEventHandler handler)
  {
    if (eventHandlerMap.containsKey(busEvent))
    {
      List<IBusEventHandler> handler_list = eventHandlerMap.get(busEvent);
      // The entry may be removed right after containsKey by an unlocked reader path;
      // requireNonNull turns that into an exception.
      if (Objects.requireNonNull(handler_list).contains(handler))
      {
        handler_list.remove(handler);
        Logger.get().d(LOG_TAG, "unsubscribe(): remove handler for busEvent " + busEvent + " for: " + handler.toString());
      }

      // if no more handlers, remove entry.
      if (handler_list.size() <= 0)
      {
        eventHandlerMap.remove(busEvent);
        Logger.get().d(LOG_TAG, "unsubscribe(): remove map entry " + busEvent + ". Requested by: " + handler.toString());
      }
    }
    else
    {
      Logger.get().d(LOG_TAG, "unsubscribe(): no map entry found for: " + busEvent);
    }
  }

  /**
   * Adds or removed an event and its handler to the internal map. Event name and Object are resolved through
   * convenience classes accessed through {@code BusEvent}.
   *
   * @param subscription true to subscribe, false to unsubscribe
   * @param busEvent     Event to add to the handler
   * @param handler      IBusEventHandler to add to a give Event
   */
  public static synchronized void handleBusEventSubscribe(boolean subscription, BusEvent busEvent, IBusEventHandler handler)
  {
    if (subscription)
    {
      subscribe(busEvent, handler);
    }
    else
    {
      unsubscribe(busEvent, handler);
    }
  }

  /**
   * Publishes a given Event with the given data payload. If a Handler is subscribed for the Event then the event
   * and its data are queued to the IPCEventPublishService.
   *
   * @param event BusEvent to notify all subscribed parties about
   * @param data  EventData which is part of the event
   */
  public static void publish(BusEvent event, EventData data)
  {
    // Only checks that an entry exists; the work is handed to IPCEventPublishService, not to the
    // handlers directly.
    if (eventHandlerMap.containsKey(event))
    {
      Context context = Container.getInstance().resolve(Context.class);
      Intent intent = new Intent();
      intent.putExtra("eventtype", event.getEventTypeId());
      // The data must be Serializable to go into the Intent extra.
      intent.putExtra("eventdata", data);
      IPCEventPublishService.enqueueWork(context, intent);
    }
  }

  public static boolean isSubscribed(BusEvent event, IBusEventHandler handler)
  {
    return eventHandlerMap.containsKey(event)
            && Objects.requireNonNull(eventHandlerMap.get(event)).contains(handler);
  }

  /**
   * Returns null for an event with no subscribers, not an empty list.
   */
  public static List<IBusEventHandler> getHandlers(BusEvent event)
  {
    return eventHandlerMap.get(event);
  }

  /**
   * Calls the handlers on the caller's thread, in subscription order; an exception from one
   * handler stops the ones after it.
   */
  public static void publishSync(BusEvent event, EventData data)
  {
    if (eventHandlerMap.containsKey(event))
    {
      for (IBusEventHandler handler : Objects.requireNonNull(eventHandlerMap.get(event)))
      {
        handler.handler(event, data);
      }
    }
  }
}
