/*
 * Holds the 15 string answers of one member details form as one row of MEMBER_GROUP_DETAILS, each
 * in its own column Field1 to Field15, plus a generated id. An instance starts with create, which
 * only builds an unsaved object, and gets its id once insert stores it. Callers read a field
 * either through its fixed getter or by number through getField, and write it only by number
 * through setField, since there are no per-field setters; both map the numbers 1 to 15 onto the
 * same fields.
 */
package com.mirirel.db;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * The values of the 15 fields of a member details form for a membership.
 */
@PersistenceCapable(table = "MEMBER_GROUP_DETAILS")
public class MemberGroupDetails extends DBObject {

  /**
   * Stays null on a new instance; with the IDENTITY strategy the database assigns the value when
   * the row is inserted.
   */
  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "MemberGroupDetailsID")
  private Long id;

  /**
   * Each of the 15 columns is a nullable string, and a field that setField never writes stays
   * null.
   */
  @Column(name = "Field1")
  private String field1;

  @Column(name = "Field2")
  private String field2;

  @Column(name = "Field3")
  private String field3;

  @Column(name = "Field4")
  private String field4;

  @Column(name = "Field5")
  private String field5;

  @Column(name = "Field6")
  private String field6;

  @Column(name = "Field7")
  private String field7;

  @Column(name = "Field8")
  private String field8;

  @Column(name = "Field9")
  private String field9;

  @Column(name = "Field10")
  private String field10;

  @Column(name = "Field11")
  private String field11;

  @Column(name = "Field12")
  private String field12;

  @Column(name = "Field13")
  private String field13;

  @Column(name = "Field14")
  private String field14;

  @Column(name = "Field15")
  private String field15;

  /**
   * Private, so other classes cannot call new and must go through create.
   */
  private MemberGroupDetails() {
  }

  /**
   * Creates an instance that still requires an insert to the database.
   */
  public static MemberGroupDetails create(Database db) throws CreateFailedException {
    // Returns an object with all 15 fields null and no id; nothing reaches the database until
    // insert is called on it.
    return new MemberGroupDetails();
  }

  @Override
  public MemberGroupDetails insert(Database db) throws InsertFailedException {
    // Narrows the return type so callers get a MemberGroupDetails without casting; the cast
    // succeeds only if the inherited insert returns an instance of this class.
    return (MemberGroupDetails) super.insert(db);
  }

  @Override
  public Long getId() {
    return this.id;
  }

  public String getField1() {
    return this.field1;
  }

  public String getField2() {
    return this.field2;
  }

  public String getField3() {
    return this.field3;
  }

  public String getField4() {
    return this.field4;
  }

  public String getField5() {
    return this.field5;
  }

  public String getField6() {
    return this.field6;
  }

  public String getField7() {
    return this.field7;
  }

  public String getField8() {
    return this.field8;
  }

  public String getField9() {
    return this.field9;
  }

  public String getField10() {
    return this.field10;
  }

  public String getField11() {
    return this.field11;
  }

  public String getField12() {
    return this.field12;
  }

  public String getField13() {
    return this.field13;
  }

  public String getField14() {
    return this.field14;
  }

  public String getField15() {
    return this.field15;
  }

  /**
   * @param i the field number, 1 to 15
   * @return the value of that field, or <code>null</code> for another number.
   */
  public String getField(int i) {
    // For example, getField(3) returns field3, while 0, 16 or a negative number fall to default
    // and give null, so a null result cannot tell an unset field from an out-of-range number.
    switch (i) {
      case 1: return this.field1;
      case 2: return this.field2;
      case 3: return this.field3;
      case 4: return this.field4;
      case 5: return this.field5;
      case 6: return this.field6;
      case 7: return this.field7;
      case 8: return this.field8;
      case 9: return this.field9;
      case 10: return this.field10;
      case 11: return this.field11;
      case 12: return this.field12;
      case 13: return this.field13;
      case 14: return this.field14;
      case 15: return this.field15;
      default: return null;
    }
  }

  /**
   * @param i     the field number, 1 to 15
   * @param value the value of that field
   * @throws IllegalArgumentException for another number.
   */
  public void setField(int i, String value) {
    // For example, setField(7, "x") writes field7, while setField(16, "x") throws
    // IllegalArgumentException with the message "No field 16" and changes no field; unlike
    // getField, an out-of-range number fails instead of being ignored.
    switch (i) {
      case 1: this.field1 = value; break;
      case 2: this.field2 = value; break;
      case 3: this.field3 = value; break;
      case 4: this.field4 = value; break;
      case 5: this.field5 = value; break;
      case 6: this.field6 = value; break;
      case 7: this.field7 = value; break;
      case 8: this.field8 = value; break;
      case 9: this.field9 = value; break;
      case 10: this.field10 = value; break;
      case 11: this.field11 = value; break;
      case 12: this.field12 = value; break;
      case 13: this.field13 = value; break;
      case 14: this.field14 = value; break;
      case 15: this.field15 = value; break;
      default: throw new IllegalArgumentException("No field " + i);
    }
  }

}
