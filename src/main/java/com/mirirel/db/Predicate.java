package com.mirirel.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A predicate used to filter, order and page the results of a database query.
 */
public class Predicate {

  /**
   * optional name (useful for debugging).
   */
  private String name = null;

  /**
   * predicate code (as a where statement).
   */
  private String clause = null;

  /**
   * parameters values to plug in the where clause when using precompiled query.
   */
  private Map<String, Object> parameters = null;

  /**
   * optional ordering.
   */
  private String ordering = null;

  /**
   * pageSize.
   */
  private int pageSize = -1;

  /**
   * Page number (page 1 by default).
   */
  private int page = 1;

  /**
   * optional additional result.
   */
  private String result = null;

  /**
   * The variables (optional) used by the predicate.
   */
  private List<String> variables = null;

  /**
   * Optional subqueries for indirect references.
   */
  private Map<String, PSQuery<? extends DBObject>> subqueries = null;

  /**
   * The candidate for the subqueries.
   */
  private Map<PSQuery<? extends DBObject>, String> candidates = null;

  /**
   * The database to be used with this predicate.
   */
  private final Database database;

  /**
   * Default constructor.
   * 
   * @param db
   *          The database to be used with this predicate
   */
  public Predicate(Database db) {
    // Leaves the name null, so addPredicate treats this predicate as unnamed when merging.
    this(db, null);
  }

  /**
   * Constructor.
   * 
   * @param db
   *          The database to be used with this predicate
   * @param predicateName
   *          The name of this predicate
   */
  public Predicate(Database db, String predicateName) {
    this.database = db;
    this.name = predicateName;
  }

  /**
   * Returns the name of the predicate (or <code>null</code> if not defined).
   * 
   * @return the name of the predicate (or <code>null</code> if not defined).
   */
  public final String getName() {
    return this.name;
  }

  /**
   * Set the paging information for this predicate.
   * 
   * @param aPage
   *          The page to use (starting from 1)
   * @param aPageSize
   *          The page size
   * @return this Predicate
   */
  public final Predicate setPaging(int aPage, int aPageSize) {
    // Neither value is checked. A pageSize of -1 means no paging is set, and addPredicate only
    // copies paging while it is still -1.
    this.page = aPage;
    this.pageSize = aPageSize;
    return this;
  }

  /**
   * @return the pageSize
   */
  public final int getPageSize() {
    return this.pageSize;
  }

  /**
   * @return the page
   */
  public final int getPage() {
    return this.page;
  }

  /**
   * Initializes predicate with a where clause.
   * 
   * @param someClause
   *          uses Java syntax with pre-compiled parms, eg. studentid > someStudentId.
   */
  public final void setClause(String someClause) {
    this.clause = someClause;
  }

  /**
   * Sets the ordering of the result of the query (optional).
   * 
   * @param order
   *          an ordering list where items are separated by comma, eg. client, id desc.
   */
  public final void setOrdering(String order) {
    this.ordering = order;
  }

  /**
   * Sets an additional result field (optional).
   * 
   * @param aResult
   *          the local id or the target field to compose the result.
   */
  public final void setResult(String aResult) {
    this.result = aResult;
  }

  /**
   * @return the database
   */
  public final Database getDatabase() {
    return this.database;
  }

  /**
   * @return the clause
   */
  public final String getClause() {
    return this.clause;
  }

  /**
   * @return the ordering
   */
  public final String getOrdering() {
    return this.ordering;
  }

  /**
   * @return the result
   */
  public final String getResult() {
    return this.result;
  }

  /**
   * sets a local variable.
   * 
   * @param param
   *          the name of the variable (i.e. local parameter). This is the name used in the
   *          precompiled where clause.
   * @param value
   *          the value to set the paramter to.
   */
  public final void addParam(String param, Object value) {
    // The map is created on first use, so getParameters returns null until a parameter is added.
    // Adding a name again replaces its earlier value.
    if (this.parameters == null) {
      this.parameters = new HashMap<String, Object>();
    }
    this.parameters.put(param, value);
  }

  /**
   * Returns the parameters.
   * 
   * @return the local parameters as a <code>Map</code> of <code>&lt;String, Object&gt;</code>. This
   *         function may return <code>null</code>.
   */
  public final Map<String, Object> getParameters() {
    return this.parameters;
  }

  /**
   * Returns the list of declared variables in the predicate.
   * 
   * @return the declared variables in the predicate.
   */
  public final List<String> getVariables() {
    return this.variables;
  }

  /**
   * Add a declared variable.
   * 
   * @param variable
   *          Name of the variable without the leading "?".
   */
  public final void addVariable(String variable) {
    if (this.variables == null) {
      this.variables = new ArrayList<String>();
    }
    // The list is created on first use, so getVariables returns null until then. Duplicate names
    // are kept.
    this.variables.add(variable);
  }

  /**
   * Returns the sub-queries.
   * 
   * @return the sub-queries defined.
   */
  public final Map<String, PSQuery<? extends DBObject>> getSubQueries() {
    return this.subqueries;
  }

  /**
   * Returns the candidate object of the given query if applicable.
   * 
   * @param query
   *          The subquery
   * 
   * @return The id (or clause) of the source object for the given query.
   */
  public final String getCandidate(PSQuery<? extends DBObject> query) {
    // Candidates are keyed by the subquery object, so lookup relies on that query's equals and
    // hashCode.
    return this.candidates == null ? null : this.candidates.get(query);
  }

  /**
   * Add a subquery for indirect references in the predicate.
   * 
   * <p>
   * PredicateCode may use ?name or ?id for a query to determine if a specific record exists.
   * 
   * @param subquery
   *          the subquery to know the reference.
   * @param variable
   *          the variable name used to refer to it in the predicate (... where client == ?name).
   */
  public final void addSubQuery(PSQuery<? extends DBObject> subquery, String variable) {
    addSubQuery(subquery, variable, null);
  }

  /**
   * Add a subquery for indirect references in the predicate.
   * 
   * <p>
   * PredicateCode may use ?name or ?id for a query to determine if a specific record exists.
   * 
   * @param subquery
   *          the subquery to know the reference.
   * @param variable
   *          the variable name used to refer to it in the predicate (... where client == ?name).
   * @param candidate
   *          The id (or clause) of the source object for the sub query
   */
  public final void addSubQuery(PSQuery<? extends DBObject> subquery, String variable, String candidate) {
    if (this.subqueries == null) {
      this.subqueries = new HashMap<String, PSQuery<? extends DBObject>>();
    }
    // Reusing a variable name replaces its earlier subquery. A null candidate leaves any candidate
    // already stored for the same subquery in place.
    this.subqueries.put(variable, subquery);
    if (candidate != null) {
      if (this.candidates == null) {
        this.candidates = new HashMap<PSQuery<? extends DBObject>, String>();
      }
      this.candidates.put(subquery, candidate);
    }
  }

  /**
   * Add the other predicate to this one.
   * 
   * @param pred
   *          The other predicate
   */
  public final void addPredicate(Predicate pred) {
    // A null predicate leaves this one unchanged.
    if (pred == null)
      return;

    // The name get concatenated
    if ((pred.getName() != null) || (this.name != null)) {
      // The name only changes when at least one side has one. A missing side becomes
      // "unkownPredicate", e.g. "a" merged with an unnamed one gives "a + unkownPredicate".
      this.name =
          (this.name == null ? "unkownPredicate" : this.name) + " + " + (pred.getName() == null ? "unkownPredicate" : pred.getName());
    }

    // The clause gets AND-ed
    this.clause =
        this.clause == null ? pred.getClause()
            : (pred.getClause() == null ? this.clause : "(" + this.clause + ") && (" + pred.getClause() + ")");

    // The other are copied or added if not present
    if (this.ordering == null) {
      // Ordering and result come from pred only when this predicate has none, so an existing value
      // always wins.
      setOrdering(pred.getOrdering());
    }
    if (this.result == null) {
      setResult(pred.getResult());
    }
    if (this.parameters == null) {
      // This predicate then holds the same map object as pred, so later addParam calls on either
      // are seen by both. Otherwise pred's entries overwrite same-named ones.
      this.parameters = pred.getParameters();
    } else if (pred.getParameters() != null) {
      this.parameters.putAll(pred.getParameters());
    }
    if (this.variables == null) {
      // As with parameters, the list object is shared when this one has none. When both have
      // lists, pred's names are appended even if already present.
      this.variables = pred.getVariables();
    } else if (pred.getVariables() != null) {
      this.variables.addAll(pred.getVariables());
    }
    if (this.pageSize == -1) {
      // Page and size are copied together, and only while this pageSize is still the -1 default.
      setPaging(pred.getPage(), pred.getPageSize());
    }

    // Copy subqueries
    Map<String, PSQuery<? extends DBObject>> predSubqueries = pred.getSubQueries();
    if (predSubqueries != null) {
      for (Map.Entry<String, PSQuery<? extends DBObject>> entry : predSubqueries.entrySet()) {
        String key = entry.getKey();
        PSQuery<? extends DBObject> pq = entry.getValue();
        // Each subquery keeps its candidate from pred. A variable name already used here is taken
        // over by pred's subquery.
        addSubQuery(pq, key, pred.getCandidate(pq));
      }
    }
  }

  @Override
  public String toString() {
    // A null clause prints as "null". The count is shown only when non-empty, e.g. "a > b (2
    // params)".
    return this.clause + (this.parameters == null || this.parameters.isEmpty() ? "" : " (" + this.parameters.size() + " params)");
  }

}
