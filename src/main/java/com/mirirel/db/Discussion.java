/*
 * Models a comment thread keyed by its root XLink ID and fills its data in lazily. Load methods
 * query DatabaseQuery through a Database that the caller supplies. The rootLoaded, allLoaded and
 * archiveLoaded flags gate the getters, so they return null until the matching load has run. Query
 * failures are logged rather than thrown, which leaves the affected fields null. loadAllComments
 * and loadArchiveComments swap the reply list between the non-archived and archived sets, and both
 * finish with loadLastComment. The title follows whichever loader ran last, and it uses the URI
 * display title for workflow links only once the uri is loaded.
 */
package com.mirirel.db;

import com.mirirel.rule.XLinkRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An object representing an xlink thread.
 * Lazy load data about a thread-root xlink as required.
 */
public final class Discussion {

	private static final Logger LOGGER = LoggerFactory.getLogger(Discussion.class);

	private final Long threadID;
	/**
	 * Stays null until loadLastComment counts replies, unless the second constructor supplied a
	 * value.
	 */
	private Integer replyCount = null;
	/**
	 * Either supplied by the second constructor or derived by loadLastComment or
	 * setLastCommentFields.
	 */
	private Long lastCommentID = null;
	private Date lastCommentDate = null;
	private final Collection<String> groupNames;
	private XLink rootXLink = null;
	private XLink lastReply = null;
	private XLink draftReply = null;
	private List<XLink> replies = null;
	private String title = null;
	private URI uri = null;
	private Locator locator = null;
	private boolean archiveLoaded = false;
	private boolean allLoaded = false;
	private boolean rootLoaded = false;


	/**
	 * Constructor used to create a Discussion from a known root-comment xlink.
	 */
	public Discussion(XLink root, Collection<String> groupnames) {
		if (root == null) {
			throw new NullPointerException("root XLink can not be null");
		}
		// The root's ID becomes the thread ID, and the last-comment fields stay null so
		// loadLastComment queries for the last reply.
		if (root.getId() == null) {
			throw new NullPointerException("root XLink must have an ID");
		}
		rootXLink = root;
		threadID = root.getId();
		groupNames = groupnames;
	}

	/**
	 * Constructor used where the last comment data is always supplied.
	 */
	public Discussion(Long threadid, Integer replycount, Long lastcommentid, Date lastcommentdate, Collection<String> groupnames) {
		if (threadid == null) {
			throw new NullPointerException("threadid can not be null");
		}
		if (lastcommentid == null) {
			throw new NullPointerException("lastcommentid can not be null");
		}
		if (lastcommentdate == null) {
			throw new NullPointerException("lastcommentdate can not be null");
		}
		this.threadID = threadid;
		// Only replycount may be null here, and a null value is filled later by
		// loadLastComment(db, true).
		this.replyCount = replycount;
		this.lastCommentID = lastcommentid;
		this.lastCommentDate = lastcommentdate;
		groupNames = groupnames;
	}


	public Long getThreadID() {
		return threadID;
	}

	public Integer getReplyCount() { return replyCount; }

	public Long getLastCommentID() { return lastCommentID; }

	public Date getLastCommentDate() { return lastCommentDate; }

	public String getTitle() { return title; }


	/** 
	 * Should only be accessed after loadRootComment() has been called
	 * (which sets rootLoaded to true).
	 */
	public XLink getRootComment() { return rootLoaded ? rootXLink : null; }

	/** 
	 * Should only be accessed after loadLastComment() has been called.
	 * It is useful to know whether the LastComment is also the RootComment.
	 * 
	 *  Should not be accessed after either loadArchiveComments() or loadAllComments()
	 *  have been called. Use getReplies() instead to be safe.
	 */
	public XLink getLastReply() { return lastReply; }

	/** 
	 * Should only be accessed after loadDraftComment() has been called.
	 */
	public XLink getDraftReply() { return draftReply; }

	/** 
	 * Should only be accessed after either loadArchiveComments() or loadAllComments() 
	 * have been called.
	 */
	public List<XLink> getReplies() { return (allLoaded || archiveLoaded) ? replies : null; }

	public URI getUri() { return uri; }

	public Locator getLocator() { return locator; }


	/**
	 * The root is fetched at most once, but rootLoaded becomes true only for an accepted comment
	 * that is either unarchived or loaded while archived replies are active. Otherwise
	 * getRootComment keeps returning null.
	 */
	public void loadRootComment(Database db) {
		if (rootLoaded) { return; }
		if (rootXLink == null) {
			try {
				rootXLink = DatabaseQuery.getXLinkById(db, threadID);
			} catch (QueryFailedException ex) {
				LOGGER.error("Failed to load root xlink ({}): ", threadID, ex);
			}
		}
		if (rootXLink != null
		 && rootXLink.getAccepted()
		 && XLinkRule.isComment(rootXLink)
		 && (archiveLoaded || !XLinkRule.isArchived(rootXLink))  ) {
			rootLoaded = true;
		}
		if (title == null && rootLoaded) {
			setTitle(rootXLink);
		}
	}


	/**
	 * This returns early only once lastReply is set. When the last comment is the root, lastReply
	 * stays null, so later calls repeat the root and count checks.
	 */
	public void loadLastComment(Database db, boolean countreplies) {
		if (lastReply != null) { return; }
		if (lastCommentID != null) {
			// The thread ID equals the root's ID, so the root is the last comment.
			if (threadID.equals(lastCommentID)) {
				loadRootComment(db);
			} else {
				try {
					lastReply = DatabaseQuery.getXLinkById(db, lastCommentID);
				} catch (QueryFailedException ex) {
					LOGGER.error("Failed to load last reply ({}): {}", lastCommentID, ex.getMessage());
				}
			}
		} else {
			XLink reply = null;
			try {
				// The false and true arguments ask for the newest reply that is not archived and
				// is accepted, within groupNames.
				reply = DatabaseQuery.getLastReplyByGroupsArchivedAccepted(db, rootXLink, groupNames, false, true);
			} catch (QueryFailedException ex) {
				LOGGER.error("Failed to load last reply", ex);
				return;
			}
			if (reply == null) {
				loadRootComment(db);
				lastCommentID = rootXLink.getId();
				lastCommentDate = rootXLink.getDate();
			} else {
				lastReply = reply;
				lastCommentID = reply.getId();
				lastCommentDate = reply.getDate();
			}
		}
		if (countreplies && replyCount == null) {
			try {
				replyCount = DatabaseQuery.getReplyCount(db, threadID, groupNames);
			} catch (QueryFailedException ex) {
				LOGGER.error("Failed to load reply count ({}): {}", threadID, ex.getMessage());
			}
		}
		// Has no effect when the root is the last comment, because lastReply is then null.
		setTitle(lastReply);
	}


	/**
	 * The page arguments 1 and size - 1 suggest that size counts the root. For size 20, 19 replies
	 * are requested, and getting fewer than 19 means the list ends the thread, so the last-comment
	 * fields come from the list. loadLastComment then fetches that reply by its ID.
	 */
	public void loadAllComments(Database db, int size) {
		if (allLoaded) { return; }
		// Archived replies are dropped so the non-archived set is fetched in their place.
		if (archiveLoaded) { replies = null; }
		allLoaded = true;
		archiveLoaded = false;
		loadRootComment(db);
		if (replies == null) {
			replies = new ArrayList<XLink>();
			try {
				replies.addAll(DatabaseQuery.getRepliesByGroupsArchivedAccepted(db, rootXLink, groupNames, false, true, 1, size - 1));
			} catch (QueryFailedException ex) {
				LOGGER.error("Failed to load replies", ex);
			}
		}
		if (replies.size() < (size - 1)) {
			setLastCommentFields();
		}
		loadLastComment(db, true);
	}



	public void loadArchiveComments(Database db, int size) {
		if (archiveLoaded) { return; }
		allLoaded = false;
		// Set before loadRootComment so an archived root can still be marked loaded.
		archiveLoaded = true;
		loadRootComment(db);
		replies = new ArrayList<XLink>();
		try {
			replies.addAll(DatabaseQuery.getRepliesByGroupsArchivedAccepted(db, rootXLink, groupNames, true, true, 1, size - 1));
		} catch (QueryFailedException ex) {
			LOGGER.error("Failed to load replies", ex);
		}
		if (replies.size() < (size - 1)) {
			setLastCommentFields();
		}
		loadLastComment(db, true);
	}



	/**
	 * For replies [A archived, B, C archived], C is skipped and B is chosen. The title changes
	 * only when a reply is chosen.
	 */
	private void setLastCommentFields() {
		// Walks backwards to the newest non-archived reply. If all replies are archived, the
		// newest one is used. Only an empty list falls back to the root.
		ListIterator<XLink> repi = replies.listIterator(replies.size());
		XLink reply = null;
		while (repi.hasPrevious()) {
			reply = repi.previous();
			if (!XLinkRule.isArchived(reply)) break;
		}
		if (reply != null && XLinkRule.isArchived(reply)) {
			reply = replies.get(replies.size() - 1);
		}
		if (reply == null) {
			lastCommentID = rootXLink.getId();
			lastCommentDate = rootXLink.getDate();
		} else {
			lastCommentID = reply.getId();
			lastCommentDate = reply.getDate();
			setTitle(reply);
		}
	}


	public void loadDraftComment(Database db, Member member) {
		if (member == null) { return; }
		if (rootXLink == null) {
			try {
				rootXLink = DatabaseQuery.getXLinkById(db, threadID);
			} catch (QueryFailedException ex) {
				LOGGER.error("Failed to load root xlink ({}): ", threadID, ex);
			}
		}

		// if the root comment is an author-only draft by this member, it is shown to them
		if (rootXLink != null && rootXLink.getAuthorOnly() && member.equals(rootXLink.getMember())) {
			rootLoaded = true;
		} else {
			try {
				List<XLink> drafts = DatabaseQuery.getCommentDraftsByMemberReplyTo(db, member.getId(), threadID);
				if (!drafts.isEmpty()) {
					// Only the first draft returned is kept.
					draftReply = drafts.get(0);
				}
			} catch (QueryFailedException ex) {
				LOGGER.error("Failed to load draft xlink ({}): ", threadID, ex);
			}
		}
	}


	public void loadLocator(Database db) {
		if (locator != null) { return; }
		try {
			if (rootXLink == null) {
				rootXLink = DatabaseQuery.getXLinkById(db, threadID);
			}
			Collection<LocatorForXLink> lfxs = rootXLink.getLocatorsForXLinkCol();
			Iterator<LocatorForXLink> lfxi = lfxs.iterator();
			while (lfxi.hasNext()) {
				LocatorForXLink lfx = lfxi.next();
				// Only locators with a null role count, and if there are several, the last one
				// iterated wins.
				if (lfx.getRole() != null) { continue; }
				locator = lfx.getLocator();
			}
		} catch (QueryFailedException ex) {
			LOGGER.error("Failed to load locator for thread ({}): {}", threadID, ex.getMessage());
		}
	}


	public void loadUri(Database db) {
		if (uri != null) { return; }
		try {
			if (rootXLink == null) {
				rootXLink = DatabaseQuery.getXLinkById(db, threadID);
			}
			if (locator == null) {
				loadLocator(db);
			}
			if (locator != null) {
				uri = locator.getURI();
			}
			// The uri is loaded first so workflow links get its display title. The last reply's
			// title, when present, overrides the root's.
			setTitle(rootXLink);
			setTitle(lastReply);
		} catch (QueryFailedException ex) {
			LOGGER.error("Failed to load uri for thread ({}): {}", threadID, ex.getMessage());
		}
	}


	private void setTitle(XLink xlink) {
		if (xlink == null) { return; }
		// A workflow link falls back to its own content title while uri is still null.
		if (XLinkRule.isWorkflow(xlink) && uri != null) {
			title = uri.getDisplayTitle();
		} else {
			title = xlink.getContentTitle();
		}
	}


	@Override
	public String toString() {
		return new StringBuilder("Discussion ").append(threadID).toString();
	}

	/**
	 * Two discussions are equal when their thread IDs match, whatever their loaded state.
	 */
	@Override
	public boolean equals(Object obj) {
		if ((obj instanceof Discussion) && threadID.equals(((Discussion) obj).threadID)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Truncates the long ID to an int, so equal IDs still give equal hashes.
		return threadID.intValue();
	}


}
