package com.pelsavio.ds.network.core.protocol.objects;

/**
 * Class SourceDestInfo.
 */
public class SourceDestInfo extends AddressInfo {
}
