package com.sylafen;

/**
 * The challenge game (game type 2), with the arcade game's menu.
 */
public class ChallengeActivity extends ArcadeActivity {
}
