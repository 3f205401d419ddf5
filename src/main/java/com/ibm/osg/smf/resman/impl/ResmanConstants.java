/*
 * Declares no members, so implementing it adds no constants.
 */
package com.ibm.osg.smf.resman.impl;

interface ResmanConstants {
}
