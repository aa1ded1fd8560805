/*
 * Marker service interface under which the proxy component is registered.
 */
package com.ge.dspmicro.littleproxy;

interface ILittleProxyService {

}
