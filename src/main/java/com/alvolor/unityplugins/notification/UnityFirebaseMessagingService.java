/*
 * Subclass that adds nothing, so all behaviour comes from
 * HCFrameworkUnityFirebaseMessagingService.
 */
package com.alvolor.unityplugins.notification;

public class UnityFirebaseMessagingService extends HCFrameworkUnityFirebaseMessagingService {}
