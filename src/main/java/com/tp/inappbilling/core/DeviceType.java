/*
 * Lists three device type constants, and declaration order fixes each one's ordinal.
 */
package com.tp.inappbilling.core;

public enum DeviceType {
  DT01, DT02, DT03;

}
