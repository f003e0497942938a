/*
 * Pairs one schedule stop with its list of form templates; the constructor stores both references,
 * and the getters return them as given, without copying.
 */
package com.pelrarel.ignition.application.schedule;

import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.contract.schedule.IScheduleStop;

import java.util.List;

/**
 * Associates the event triggers that need a reply with a stop
 */
public class NeedTriggerReplyStop
{
   /**
    * These fields are package-private, so classes in this package can read or reassign them
    * directly.
    */
   IScheduleStop              mScheduleStop;
   List<IFormTemplate> mEventTriggerTemplateList;

   public NeedTriggerReplyStop(IScheduleStop stop, List<IFormTemplate> eventTriggerList)
   {
      mScheduleStop = stop;
      mEventTriggerTemplateList = eventTriggerList;
   }
   
   public IScheduleStop getScheduleStop()
   {
      return mScheduleStop;
   }
   
   public List<IFormTemplate> getEventTriggerTemplateList()
   {
      return mEventTriggerTemplateList;
   }
}
