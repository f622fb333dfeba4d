/*
 * An unchecked error that carries one integer code from the fixed set below; the download wrapper
 * throws it for an unknown state or a missing entry. Because it extends Error rather than
 * Exception, callers need not declare it, and catch (Exception) blocks do not catch it. Equality
 * and hashing use only the code, so two instances with the same code compare equal.
 */
package com.g5e;

public class KDNativeError extends Error
{
	/**
	 * Plain int codes shared with native code; the constructor accepts any int without checking it
	 * against this list.
	 */
	public static final int KD_EACCES					= 1;
	public static final int KD_EADDRINUSE				= 2;
	public static final int KD_EADDRNOTAVAIL			= 3;
	public static final int KD_EAFNOSUPPORT				= 4;
	public static final int KD_EAGAIN					= 5;
	public static final int KD_EALREADY					= 6;
	public static final int KD_EBADF					= 7;
	public static final int KD_EBUSY					= 8;
	public static final int KD_ECONNREFUSED				= 9;
	public static final int KD_ECONNRESET				= 10;
	public static final int KD_EDEADLK					= 11;
	public static final int KD_EDESTADDRREQ				= 12;
	public static final int KD_EEXIST					= 13;
	public static final int KD_EFBIG					= 14;
	public static final int KD_EHOSTUNREACH				= 15;
	public static final int KD_EHOST_NOT_FOUND			= 16;
	public static final int KD_EINVAL					= 17;
	public static final int KD_EIO						= 18;
	public static final int KD_EILSEQ					= 19;
	public static final int KD_EISCONN					= 20;
	public static final int KD_EISDIR					= 21;
	public static final int KD_EMFILE					= 22;
	public static final int KD_ENAMETOOLONG				= 23;
	public static final int KD_ENOENT					= 24;
	public static final int KD_ENOMEM					= 25;
	public static final int KD_ENOSPC					= 26;
	public static final int KD_ENOSYS					= 27;
	public static final int KD_ENOTCONN					= 28;
	public static final int KD_ENO_DATA					= 29;
	public static final int KD_ENO_RECOVERY				= 30;
	public static final int KD_EOPNOTSUPP				= 31;
	public static final int KD_EOVERFLOW				= 32;
	public static final int KD_EPERM					= 33;
	public static final int KD_ERANGE					= 35;
	public static final int KD_ETIMEDOUT				= 36;
	public static final int KD_ETRY_AGAIN				= 37;

	private static final long serialVersionUID = -9051448844415525341L;

	public KDNativeError(final int errno)
	{
		code = errno;
	}

	@Override
	public String toString()
	{
		return "KDNativeError [code=" + code + "]";
	}

	@Override
	public int hashCode()
	{
		// The usual 31-based hash over the single field: for KD_ENOENT (24) it gives 31 * 1 + 24 =
		// 55.
		final int prime = 31;
		int result = 1;
		result = prime * result + code;
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes, so a subclass instance with the same code is not equal.
		if (getClass() != obj.getClass())
			return false;
		KDNativeError other = (KDNativeError)obj;
		if (code != other.code)
			return false;
		return true;
	}

	public final int code;
}
