/*
 * Collects exit, error and resumable URIs, proxy settings, whitelist URLs and certificate
 * verifiers through chained setters, and build() pushes them onto the shared
 * SecureRenderingEngineImpl singleton instead of creating a new engine. Because of that, each
 * build() call overwrites the singleton's URIs and proxy strings (with null for anything not set),
 * while whitelist URLs and verifiers are merged into what the singleton already holds.
 */
package com.dorlera.exam.securerenderingengine.engine;

import com.dorlera.exam.securerenderingengine.jxbrowser.engine.CustomCertificateVerifier;

import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class SecureRenderingEngineBuilder {

	private URI exitUri;
	private URI errorUri;
	private URI resumableUri;
	private String proxyConfig;
	private String noProxyUrls;
	private List<String> whiteListUrls;
	/**
	 * Starts as an empty set so that build() can hand it to addAll even when no verifiers were
	 * supplied; replacing it with null through the setter would make that addAll throw.
	 */
	private Set<CustomCertificateVerifier> customCertificateVerifiers = new HashSet<>();


	public SecureRenderingEngineBuilder withExitUri(URI exitUri) {
		this.exitUri = exitUri;
		return this;
	}

	public SecureRenderingEngineBuilder withErrorUri(URI errorUri) {
		this.errorUri = errorUri;
		return this;
	}

	public SecureRenderingEngineBuilder withResumableUri(URI resumableUri) {
		this.resumableUri = resumableUri;
		return this;
	}

	public SecureRenderingEngineBuilder addProxyConfig(String proxyConfig) {
		this.proxyConfig = proxyConfig;
		return this;
	}

	public SecureRenderingEngineBuilder addNoProxyUrls(String noProxyUrls) {
		this.noProxyUrls = noProxyUrls;
		return this;
	}

	public SecureRenderingEngineBuilder addWhiteListUrls(List<String> whiteListUrls) {
		this.whiteListUrls = whiteListUrls;
		return this;
	}

	public SecureRenderingEngineBuilder withCustomCertificateVerifier(Set<CustomCertificateVerifier> customCertificateVerifiers) {
		this.customCertificateVerifiers = customCertificateVerifiers;
		return this;
	}

	/**
	 * Returns the same instance on every call, so two builders configure one engine and the later
	 * build() wins for the overwritten fields.
	 */
	public SecureRenderingEngineImpl build() {
		SecureRenderingEngineImpl sre = SecureRenderingEngineImpl.getInstance();
		sre.setExitURI(exitUri);
		sre.setErrorURI(errorUri);
		sre.setResumableURI(resumableUri);
		sre.setProxyConfig(proxyConfig);
		sre.setNoProxyUrls(noProxyUrls);
		sre.setWhiteListUrls(whiteListUrls);
		sre.addCustomCertificateVerifiers(customCertificateVerifiers);
		return sre;
	}
}
