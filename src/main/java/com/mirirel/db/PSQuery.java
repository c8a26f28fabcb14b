package com.mirirel.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOException;
import javax.jdo.Query;

/**
 * JDO query using algebraic definition instead of directly raw JDOQL query.
 * 
 * Use such query with a {@link Predicate} instance.
 * <p>
 * The filter, the parameter declarations and the variable declarations are constructed
 * from the clauses, parameters and variables of the predicate.
 * <p>
 * Clauses are joined with " &amp;&amp; "; a clause without any space is tested with " == true".
 * 
 * @param <T> The object collected by this query
 */
public class PSQuery<T extends DBObject> {

	/** The database that handles this query */
	private final Database db;

	/** The class of instances expected for the return of this query */
	private final Class<? extends DBObject> queryClass;

	/** The ordering for this query */
	private String ordering = null;

	/** The result for this query */
	private String result = null;

	/** Page size for result paging */
	private int pageSize = -1;

	/** Page number for result paging */
	private int page = 1;

	/** Whether paging fetches one more result than the page size */
	private boolean plusone = false;

	/** The clauses of the filter expression for this query */
	private List<String> queryClauses = null;

	/** A list of parameters declarations */
	private List<String> paramDeclarations = null;

	/** Variables declarations */
	private List<String> variables = null;

	/** Parameters instances */
	private Map<String, Object> params = null;

	/** Sub query instances for this query */
	private Map<String, PSQuery<? extends DBObject>> subqueries = null;

	/** Candidate expressions for subqueries */
	private Map<PSQuery<? extends DBObject>, String> candidates = null;

	/**
	 * Create a query.
	 * 
	 * @param cl        The class of the returned instances (can also be DBObject.class)
	 * @param clause    The initial clause for the filter
	 * @param pred      The predicate that supports this query
	 * 
	 * @throws IllegalArgumentException if the predicate is not an instance of 
	 *         {@link com.mirirel.db.Predicate}.
	 */
	public PSQuery(Class<? extends DBObject> cl, String clause, Object pred) {
		// The instanceof test also rejects null, and it runs before any field is set.
		if (!(pred instanceof Predicate))
			throw new IllegalArgumentException("Predicate must be an instance of com.mirirel.db.Predicate class");
		this.queryClass = cl;
		// params must exist before addParameters below, because addParameter writes into it.
		this.params = new HashMap<String, Object>();
		Predicate predicate = (Predicate)pred;
		this.db = predicate.getDatabase();
		// The constructor clause comes first and the predicate clause second, which fixes their
		// order in the filter.
		addClause(clause);
		addClause(predicate.getClause());
		this.setResult(predicate.getResult());
		this.setPaging(predicate.getPage(), predicate.getPageSize());
		this.setOrdering(predicate.getOrdering());
		this.addParameters(predicate.getParameters());
		this.addVariables(predicate.getVariables());
		this.addSubQueries(predicate);
	}


	/**
	 * Create a query.
	 * 
	 * @param cl The class of the returned instances (can also be DBObject.class)
	 * @param db The database that handles this query
	 */
	public PSQuery(Class<? extends DBObject> cl, Database db) {
		this.queryClass = cl;
		this.db = db;
		this.params = new HashMap<String, Object>();
	}

	/**
	 * Returns the query class
	 * 
	 * @return the query class
	 */
	public Class<? extends DBObject> getQueryClass() {
		return this.queryClass;
	}

	/**
	 * Sets the page number and page size.
	 * 
	 * @param page     the page number
	 * @param pagesize the number of elements in a page
	 */
	public void setPaging(int page, int pagesize) {
		this.page = page;
		this.pageSize = pagesize;
	}

	/**
	 * Sets the page number and page size, and whether one more result than the page size is fetched.
	 * 
	 * @param page     the page number
	 * @param pagesize the number of elements in a page
	 * @param plusone  fetch one more result than the page size if true
	 */
	public void setPaging(int page, int pagesize, boolean plusone) {
		setPaging(page, pagesize);
		this.plusone = plusone;
	}

	/**
	 * Returns the page size.
	 * <p>
	 * By default the value is set to -1. The expected value be larger than zero.
	 * 
	 * @return the page size or -1 if it is undefined.
	 */
	public final int getPageSize() {
		return this.pageSize;
	}

	/**
	 * Returns the page number.
	 * <p>
	 * By default the value is set to 1. 
	 * 
	 * @return the page number.
	 */
	public final int getPage() {
		return this.page;
	}

	/**
	 * Sets the ordering for query result.
	 * 
	 * @param order the ordering for query result
	 */
	public void setOrdering(String order) {
		this.ordering = order;
	}

	/** 
	 * @param res the expression following the SELECT clause 
	 */
	public void setResult(String res) {
		this.result = res;
	}
	
	/**
	 * Add the given clause to the filter expression of the query.
	 * 
	 * @param clause the clause to add to the filter expression
	 */
	public void addClause(String clause) {
		// Null or empty clauses are ignored, so a predicate without a clause adds nothing to the
		// filter.
		if (clause == null || clause.length() == 0) return;
		if (this.queryClauses == null) {
			this.queryClauses = new ArrayList<String>();
		}
		this.queryClauses.add(clause);
	}

	/**
	 * Add variables declarations to this query.
	 * @param vars the variables to add
	 */
	public void addVariables(List<String> vars) {
		if (vars == null) return;
		for (String variable : vars)
			addVariable(variable);
	}

	/**
	 * Add a variable declaration to this query.
	 * @param variable the variable declaration to add
	 */
	public void addVariable(String variable) {
		if (this.variables == null) {
			this.variables = new ArrayList<String>();
		}
		// A declaration must have the form "Type name"; the space is what this check relies on.
		if (variable.indexOf(" ") == -1)
			throw new IllegalArgumentException(variable+" is not a valid variable.");
		this.variables.add(variable);
	}

	/**
	 * Add parameters to this query.
	 * @param parameters the parameter to add
	 */
	public void addParameters(Map<String, Object> parameters) {
		if (parameters == null) return;
		for (Map.Entry<String,Object> entry : parameters.entrySet()) {
			addParameter(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Add a parameter to this query.
	 * @param declaration the parameter declaration
	 * @param value       the associated value
	 */
	public void addParameter(String declaration, Object value) {
		// A null declaration is ignored, while a declaration without a space throws.
		if (declaration == null) return;
		if (this.paramDeclarations == null) {
			this.paramDeclarations = new ArrayList<String>();
		}
		// Parameter declaration should look like "String x"
		if (declaration.indexOf(" ") == -1)
			throw new IllegalArgumentException(declaration+" is not a valid parameter declaration.");
		this.paramDeclarations.add(declaration);

		// A null value is stored as the string "null"
		String[] paramDetails = declaration.split(" ");
		if (value == null) value = "null";
		// The parameter is keyed by the token after the first space, so "String x" is stored under
		// "x", which is the name the filter refers to.
		this.params.put(paramDetails[1], value);
	}

	/**
	 * Adds a subquery to the query.
	 * 
	 * @param subquery the sub query to add
	 * @param variable the variable name for the subquery
	 */
	public void addSubQuery(PSQuery<? extends DBObject> subquery, String variable) {
		this.addSubQuery(subquery, variable, null);
	}

	/**
	 * Adds a subquery to the query.
	 * 
	 * @param subquery  the sub query to add
	 * @param variable  the variable name for the subquery
	 * @param candidate the candidate expression for subquery: this argument can be null.
	 */
	public void addSubQuery(PSQuery<? extends DBObject> subquery, String variable, String candidate) {
		if (subqueries == null) {
			subqueries = new HashMap<String, PSQuery<? extends DBObject>>();
		}
		subqueries.put(variable, subquery);
		// The subquery variable is also declared on this query, so it must have the form "Type
		// name" as well.
		addVariable(variable);
		if (candidate != null) {
			if (candidates == null) {
				candidates = new HashMap<PSQuery<? extends DBObject>, String>();
			}
			candidates.put(subquery, candidate);
		}
	}

	/**
	 * Executes the query.
	 * @return the list of result if any
	 * @throws QueryFailedException if the query fails for an unknwon reason.
	 */
	@SuppressWarnings("unchecked")
	public List<T> execute() throws QueryFailedException {
		long before = System.currentTimeMillis();
		Query q = null;
		try {
			q = toQuery();
			// The results are copied into a new list before the finally block calls closeAll(),
			// because JDO invalidates the results of a query once it is closed.
			return new ArrayList<T>((Collection<T>)q.executeWithMap(this.getParameters()));
		} catch (JDOException ex) {
			throw new QueryFailedException(ex.getMessage());
		} finally {
			if (q != null)
				q.closeAll();
			long after = System.currentTimeMillis();
			long diff = after - before;
			// The log line is written only when the elapsed time, including building and closing
			// the query, exceeds DatabaseQuery.profiling milliseconds.
			if (diff > DatabaseQuery.profiling) {
				StackTraceElement[] st = Thread.currentThread().getStackTrace();
				// Index 2 skips getStackTrace and this method, so it names the caller; it is null
				// if the stack is shorter.
				StackTraceElement current = st.length > 2? st[2] : null;
				System.out.println("DB-JDO: PS Query "+current+" ---> "+diff+"ms.");
			}
		}
	}

	/**
	 * Executes the query and returns the number of elements in the query result.
	 * 
	 * @return the number of elements in the query result.
	 * @throws QueryFailedException if the query fails.
	 */
	public Long executeCount() throws QueryFailedException {
		long before = System.currentTimeMillis();
		// The COUNT wrapper is written into this.result and stays there, so later calls on this
		// instance also select the count. For example, "this.name" becomes "COUNT(this.name)",
		// while "Count(x)" is kept as is because the test ignores case.
		if (this.result == null) {
			this.result = "COUNT(this)";
		} else {
			if (!this.result.toLowerCase().startsWith("count")) {
				this.result = "COUNT("+this.result+")";
			}
		}
		Query q = null;
		try {
			q = toQuery();
			// A COUNT result is a single value, so the query returns one Long rather than a
			// collection.
			return (Long)q.executeWithMap(this.getParameters());
		} catch (JDOException ex) {
			throw new QueryFailedException(ex.getMessage());
		} finally {
			if (q != null)
				q.closeAll();
			long after = System.currentTimeMillis();
			long diff = after - before;
			if (diff > DatabaseQuery.profiling) {
				StackTraceElement[] st = Thread.currentThread().getStackTrace();
				StackTraceElement current = st.length > 2? st[2] : null;
				System.out.println("DB-JDO: PS Query "+current+" ---> "+diff+"ms.");
			}
		}
	}

	/** 
	 * Converts this query to a JDOQL query.
	 * @return a JDOQL query
	 */
	public Query toQuery() {
		Query q = this.db.getPersistenceManager().newQuery(this.queryClass, this.getQueryString());
		// Empty strings are declared when there are no variables or parameters.
		q.declareVariables(this.getVariablesDeclaration());
		q.declareParameters(this.getParametersDeclaration());

		if (this.ordering != null) {
			q.setOrdering(this.ordering);
		}

		if (this.result != null) {
			q.setResult(this.result);
		}

		// Add the subqueries
		if (this.subqueries != null && !this.subqueries.isEmpty()) {
			for (String var : this.subqueries.keySet()) {
				PSQuery<? extends DBObject> pq = this.subqueries.get(var);
				// The candidate is looked up by the subquery object rather than by its variable;
				// it is null when none was given.
				String candidate = this.candidates == null? null : this.candidates.get(pq);
				// The subquery is built recursively and receives its own parameter map, not the
				// parameters of this query.
				q.addSubquery(pq.toQuery(), var, candidate, pq.getParameters());
			}
		}
		// Paging is skipped only for -1; any other page size, including 0, is passed on.
		if (this.pageSize != -1) {
			DatabaseQuery.setPaging(q, this.page, this.pageSize, this.plusone);
		}
		return q;
	}

	/**
	 * Returns the parameters for this query.
	 * @return the parameters for this query.
	 */
	public Map<String, Object> getParameters() {
		return this.params;
	}

	private void addSubQueries(Predicate pred) {
		Map<String, PSQuery<? extends DBObject>> subqueries = pred.getSubQueries();
		if (subqueries == null) return;
		for (Map.Entry<String,PSQuery<? extends DBObject>> entry : subqueries.entrySet()) {
			String var = entry.getKey();
			PSQuery<? extends DBObject> query = entry.getValue();
			addSubQuery(query, var, pred.getCandidate(query));
		}
	}

	private String getQueryString() {
		StringBuilder queryString = new StringBuilder("");
		if (this.queryClauses != null) {
			Iterator<String> iterator = this.queryClauses.iterator();
			while(iterator.hasNext()) {
				String clause = iterator.next();
				// A clause without a space is treated as a boolean expression. For example,
				// ["active", "size > 1"] gives "(active == true) && (size > 1)", and no clauses
				// give an empty filter.
				if (clause.indexOf(' ') == -1) {
					clause += " == true";
				}
				queryString.append("(").append(clause).append(")");
				if (iterator.hasNext()) queryString.append(" && ");
			}
		}
		return queryString.toString();
	}

	private String getVariablesDeclaration() {
		StringBuilder variablesString = new StringBuilder();
		if (this.variables != null) {
			Iterator<String> iterator = this.variables.iterator();
			while(iterator.hasNext()) {
				variablesString.append(iterator.next());
				// JDOQL separates variable declarations with semicolons and parameter declarations
				// with commas.
				if (iterator.hasNext()) variablesString.append("; ");
			}
		}
		return variablesString.toString();
	}

	private String getParametersDeclaration() {
		StringBuilder parametersString = new StringBuilder("");
		if (this.paramDeclarations != null) {
			Iterator<String> iterator = this.paramDeclarations.iterator();
			while(iterator.hasNext()) {
				parametersString.append(iterator.next());
				if (iterator.hasNext()) parametersString.append(", ");
			}
		}
		return parametersString.toString();
	}

}
