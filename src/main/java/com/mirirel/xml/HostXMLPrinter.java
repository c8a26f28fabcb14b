/*
 * Writes hosts and their aliases as XML to a PrintWriter. The list and iterator forms wrap every
 * host in a "hosts" root, while the single form writes one bare host. All three build the text in
 * a StringWriter and print it only after flushing.
 */
package com.mirirel.xml;

import com.mirirel.db.Host;
import com.mirirel.db.HostAlias;
import com.mirirel.generator.XMLPrinter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

public final class HostXMLPrinter implements XMLPrinter<Host> {
	
	/** print output */
	private final PrintWriter _out;

	// Constructor
	// ----------------------------------------------------------------------------------------
	
	/**
	 * Create a new XMLPrinter printing to the supplied print Writer
	 */
	public HostXMLPrinter(PrintWriter out) {
		_out = out;
	}
	
//	Methods	*********************************************************************************
		
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void serialise(List<Host> data) throws IOException {
		StringWriter sw = new StringWriter();
		XMLWriter xml = new XMLWriterImpl(sw);
			xml.openElement("hosts");
				for (Host host : data) {
					toXML(host, xml);
				}
			xml.closeElement();
		xml.flush();
		_out.print(sw.toString());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void serialise(Iterator<Host> list) throws IOException {
		StringWriter sw = new StringWriter();
		XMLWriter xml = new XMLWriterImpl(sw);
			xml.openElement("hosts");
				while (list.hasNext()) {
					toXML(list.next(), xml);
				}
			xml.closeElement();
		xml.flush();
		_out.print(sw.toString());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void serialise(Host data) throws IOException {
		StringWriter sw = new StringWriter();
		XMLWriter xml = new XMLWriterImpl(sw);
		toXML(data, xml);
		xml.flush();
		_out.print(sw.toString());
	}
	

	/**
	 * Prints an XML representation of the Host and requested level of detail to a writer.
	 * 
	 * Attributes used:
	 *  id, name, external, flags
	 * 
	 * @param host Host to print.
	 * @param xml The XMLWriter.
	 * @throws IOException
	 */
	public static void toXML(Host host, XMLWriter xml) throws IOException {
		// There is no close flag: the host element is always closed here, so callers cannot add
		// children after this call.
		xml.openElement("host", true);
			xml.attribute("id", String.valueOf(host.getId()));
			xml.attribute("name", host.getName());
			xml.attribute("external", String.valueOf(host.isExternal()));
			// The flags attribute is left out entirely when the host has none, rather than written
			// empty.
			if (host.getFlags() != null) {
				xml.attribute("flags", host.getFlags());
			}
			Iterator<HostAlias> aliases = host.getHostAliases();
			// The aliases wrapper is written only when at least one alias exists; a host with no
			// aliases gets no aliases child at all, not an empty one.
			if (aliases.hasNext()) {
				xml.openElement("aliases", true);
					while (aliases.hasNext()) {
						HostAlias ha = aliases.next();
						// Each alias becomes an alias element with its id and name, nested in
						// aliases and closed before the next one starts.
						xml.openElement("alias");
							xml.attribute("id", String.valueOf(ha.getId()));
							xml.attribute("name", ha.getName());
						xml.closeElement();
						
					}
				xml.closeElement();
			}
		xml.closeElement();
	}

}
