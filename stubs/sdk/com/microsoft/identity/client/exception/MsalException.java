// Stand-in for MSAL's MsalException (com.microsoft.identity.client.exception).
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {
}
