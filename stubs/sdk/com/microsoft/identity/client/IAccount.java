// Stand-in for MSAL's IAccount (com.microsoft.identity.client): an account signed in through a
// PublicClientApplication.
package com.microsoft.identity.client;

public interface IAccount {
}
