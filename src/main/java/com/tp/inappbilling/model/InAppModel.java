/*
 * Declares a class with no fields or methods.
 */
package com.tp.inappbilling.model;

public class InAppModel {
}
