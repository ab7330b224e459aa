/*
 * Stand-in for MSAL, Microsoft's sign-in library (a sign-in service is not rebuilt): it signs in
 * one fixed test account and hands out tokens that the Microsoft Graph stand-in accepts.
 */
package com.microsoft.identity.client;

public interface ICurrentAccountResult {
	IAccount getCurrentAccount();
}
