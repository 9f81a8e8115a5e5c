package com.brinerex.hedaplatform.activity;

/**
 * "My info" from the Mine tab (no extras): the signed-in user's card, as UserActivity shows it
 * for MainActivity2.uid.
 */
public class MineinfoActivity extends UserActivity {
}
