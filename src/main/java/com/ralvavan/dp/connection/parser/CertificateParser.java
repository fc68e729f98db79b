/*
 * Reads a portal certificate from an XML stream into nested info objects. parseDocument checks
 * that the root is "certificate" and copies seven top-level element texts into a CertificateInfo.
 * It then adds one ApplicationDetailsInfo per application element and one ApplicationLicenceInfo
 * per licence inside it. The private helpers children, child and text look only at direct child
 * elements by tag name. The result is stored only once the whole tree is read, so
 * getCertificateInfo returns a complete parse or null, and each new parse discards the previous
 * one.
 */
package com.ralvavan.dp.connection.parser;

import android.content.Context;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the portal certificate (certificat.aveapp), an XML document whose element texts are the
 * encoded values: certificate/{portal, accessCoreUrl, accessMediaUrl, accessMode, accessPortalUrl,
 * applicationKey, serverKey, applications/application*}/{bundleId, iconUrl, name, licences/licence*}/{sku, startDate}.
 * A missing element gives "".
 */
public class CertificateParser {

    /**
     * Null until a parse finishes. parseDocument clears it first, so a failed parse never leaves
     * an older certificate behind.
     */
    private CertificateInfo _certificateInfo;

    public CertificateParser(Context context) {
        _certificateInfo = null;
    }

    /**
     * Parses the certificate. The info stays null when the stream is null or not a certificate.
     *
     * @param inputStream the certificate stream
     */
    public void parseDocument(InputStream inputStream) {
        _certificateInfo = null;
        if (inputStream == null) {
            // Returns before the try, so a null stream is never closed and the info stays null.
            return;
        }
        try {
            // Any parse or I/O failure jumps to the catch with the info still null. The factory
            // keeps its defaults, so getNodeName gives the raw tag name, and a prefixed root such
            // as "x:certificate" fails the check below.
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
            Element root = document.getDocumentElement();
            // A well-formed document with another root is rejected. This return still runs the
            // finally block, so the stream is closed.
            if (!"certificate".equals(root.getNodeName())) {
                return;
            }
            CertificateInfo info = createEmptyCertificateInfo();
            info.setPortal(text(root, "portal"));
            info.setAccessCoreUrl(text(root, "accessCoreUrl"));
            info.setAccessMediaUrl(text(root, "accessMediaUrl"));
            info.setAccessMode(text(root, "accessMode"));
            info.setAccessPortalUrl(text(root, "accessPortalUrl"));
            info.setApplicationKey(text(root, "applicationKey"));
            info.setServerKey(text(root, "serverKey"));
            // When applications is missing, child returns null and children of null returns an
            // empty list, so the loop simply doesn't run. Applications keep their document order.
            for (Element application : children(child(root, "applications"), "application")) {
                ApplicationDetailsInfo detail = createEmptyApplicationDetailsInfo();
                detail.setBundleId(text(application, "bundleId"));
                detail.setIconUrl(text(application, "iconUrl"));
                detail.setName(text(application, "name"));
                // A missing licences element works the same way and gives an application with no
                // licences.
                for (Element licenceElement : children(child(application, "licences"), "licence")) {
                    ApplicationLicenceInfo licence = createEmptyApplicationLicenceInfo();
                    licence.setSku(text(licenceElement, "sku"));
                    licence.setStartDate(text(licenceElement, "startDate"));
                    detail.addApplicationLicencesInfo(licence);
                }
                info.addApplicationDetailInfo(detail);
            }
            // Set only here, after every element was read, so a half-built info is never visible.
            _certificateInfo = info;
        } catch (Exception e) {
            // Failures are printed, not thrown; a caller sees only a null getCertificateInfo.
            e.printStackTrace();
        } finally {
            try {
                // Reached on success, on failure and on the wrong-root return; an error while
                // closing is ignored.
                inputStream.close();
            } catch (Exception e) {
                // nothing to do
            }
        }
    }

    public CertificateInfo getCertificateInfo() {
        return _certificateInfo;
    }

    /**
     * The info classes are inner classes and need an enclosing parser. These methods supply it,
     * and parseDocument builds every info object through them.
     */
    public CertificateInfo createEmptyCertificateInfo() {
        return new CertificateInfo();
    }

    public ApplicationDetailsInfo createEmptyApplicationDetailsInfo() {
        return new ApplicationDetailsInfo();
    }

    public ApplicationLicenceInfo createEmptyApplicationLicenceInfo() {
        return new ApplicationLicenceInfo();
    }

    /**
     * Collects the direct child elements with exactly this tag name, in document order; text,
     * comments and deeper descendants are skipped. A null parent gives an empty list, which lets
     * lookups chain through missing elements.
     */
    private static List<Element> children(Element parent, String name) {
        List<Element> elements = new ArrayList<Element>();
        if (parent != null) {
            NodeList nodes = parent.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node instanceof Element && name.equals(node.getNodeName())) {
                    elements.add((Element) node);
                }
            }
        }
        return elements;
    }

    /**
     * Returns the first matching direct child, or null; with two portal elements, only the first
     * is read.
     */
    private static Element child(Element parent, String name) {
        List<Element> elements = children(parent, name);
        return elements.isEmpty() ? null : elements.get(0);
    }

    /**
     * Returns the trimmed text of the first matching child, or "" when it is missing, so " abc\n"
     * becomes "abc". getTextContent joins the text of all descendants, so nested tags inside the
     * element are flattened into one string.
     */
    private static String text(Element parent, String name) {
        Element element = child(parent, name);
        return element == null ? "" : element.getTextContent().trim();
    }

    /**
     * The portal configuration of the application.
     */
    public class CertificateInfo {
        /**
         * Fields start as "" and the list starts empty, so a fresh info returns "" rather than
         * null for any value.
         */
        private String _portal = "";
        private String _accessCoreUrl = "";
        private String _accessMediaUrl = "";
        private String _accessMode = "";
        private String _accessPortalUrl = "";
        private String _applicationKey = "";
        private String _serverKey = "";
        private List<ApplicationDetailsInfo> _applicationDetailInfo = new ArrayList<ApplicationDetailsInfo>();

        public String getPortal() { return _portal; }
        public void setPortal(String portal) { _portal = portal; }
        public String getAccessCoreUrl() { return _accessCoreUrl; }
        public void setAccessCoreUrl(String accessCoreUrl) { _accessCoreUrl = accessCoreUrl; }
        public String getAccessMediaUrl() { return _accessMediaUrl; }
        public void setAccessMediaUrl(String accessMediaUrl) { _accessMediaUrl = accessMediaUrl; }
        public String getAccessMode() { return _accessMode; }
        public void setAccessMode(String accessMode) { _accessMode = accessMode; }
        public String getAccessPortalUrl() { return _accessPortalUrl; }
        public void setAccessPortalUrl(String accessPortalUrl) { _accessPortalUrl = accessPortalUrl; }
        public String getApplicationKey() { return _applicationKey; }
        public void setApplicationKey(String applicationKey) { _applicationKey = applicationKey; }
        public String getServerKey() { return _serverKey; }
        public void setServerKey(String serverKey) { _serverKey = serverKey; }
        /**
         * Returns the live list, so a caller that changes it changes this certificate.
         */
        public List<ApplicationDetailsInfo> getApplicationDetailInfo() { return _applicationDetailInfo; }
        public void addApplicationDetailInfo(ApplicationDetailsInfo detail) { _applicationDetailInfo.add(detail); }
    }

    /**
     * An application the certificate is made for.
     */
    public class ApplicationDetailsInfo {
        private String _bundleId = "";
        private String _iconUrl = "";
        private String _name = "";
        private List<ApplicationLicenceInfo> _applicationLicencesInfo = new ArrayList<ApplicationLicenceInfo>();

        public String getBundleId() { return _bundleId; }
        public void setBundleId(String bundleId) { _bundleId = bundleId; }
        public String getIconUrl() { return _iconUrl; }
        public void setIconUrl(String iconUrl) { _iconUrl = iconUrl; }
        public String getName() { return _name; }
        public void setName(String name) { _name = name; }
        public List<ApplicationLicenceInfo> getApplicationLicencesInfo() { return _applicationLicencesInfo; }
        public void addApplicationLicencesInfo(ApplicationLicenceInfo licence) { _applicationLicencesInfo.add(licence); }
    }

    /**
     * A licence of an application.
     */
    public class ApplicationLicenceInfo {
        private String _sku = "";
        /**
         * The start date stays the raw trimmed text; nothing here parses it as a date.
         */
        private String _startDate = "";

        public String getSku() { return _sku; }
        public void setSku(String sku) { _sku = sku; }
        public String getStartDate() { return _startDate; }
        public void setStartDate(String startDate) { _startDate = startDate; }
    }
}
