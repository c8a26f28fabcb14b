package com.mirirel.mail;

/**
 * Specifies the group or person who sent an email.
 */
enum From {obvavik, group, member}
