/*
 * Groups empty marker classes whose only content is their type. Each class stands for one distinct
 * login transition and carries no data, so a receiver can tell the events apart only by their
 * class, not by any field.
 */
package com.pelrarel.ignition.application.login.statemachine.transitiondata;

public class LoginTransitionEvent {
    /**
     * Every nested class is static, so an event can be created without an enclosing instance, for
     * example new LoginTransitionEvent.ConnectIvg(). Two instances of the same class have no
     * fields to tell them apart.
     */
    public static class ConnectIvg{}
    public static class RestoreOfflineLogin{}
    public static class PromptForOfflineReconnection{}
    public static class PromptForOfflineLogin{}
    public static class FinishConnectingAmgc{}
    public static class ScanForFixedAmgc{}
    public static class AmgcScan{}
    public static class EldLogin{}
    public static class InvalidPin{}
    public static class SynchronizationFailure{}
    public static class PromptToContinuePersonalConveyance{}
    public static class CheckForSpecialDrivingConditions{}
    public static class CheckOnDutyTooEarly{}
    public static class CheckLogEditsExist{}
    public static class CheckDutyStatusChange{}
    public static class PromptingForOperatingZone{}
    public static class ShortHaulPrompt{}
    public static class RetrieveRoutes{}
    public static class CompleteCodriverLogin{}
    public static class CompleteLogin{}
    public static class CheckAlertDriverToConfigurationChange{}
    public static class DetectNewVersion{}
    public static class NetUnavailable{}
    public static class DriverLocked{}
    public static class DriverLoggedInOnOtherDevice {}

    public static class Success{}
    public static class CheckDeviceRegistration {}

    public static class ConfirmRegisterDevice {}
}
