// Stand-in for Firebase's Unity MessageForwardingService (not served): it takes the push intents
// that the Unity activity forwards to it and hands them to the messaging service's own handling.
package com.google.firebase.messaging;

public class MessageForwardingService extends FirebaseMessagingService {
}
