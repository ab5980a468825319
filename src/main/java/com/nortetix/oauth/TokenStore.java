package com.nortetix.oauth;

/**
 * The OAuth tokens that an OAuthApplicationHandler loads and saves.
 */
public class TokenStore {
}
