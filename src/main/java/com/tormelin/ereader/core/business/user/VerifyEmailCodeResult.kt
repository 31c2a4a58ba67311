/*
 * An empty serializable result of verifying an email code.
 */
package com.tormelin.ereader.core.business.user

import java.io.Serializable

class VerifyEmailCodeResult : Serializable
