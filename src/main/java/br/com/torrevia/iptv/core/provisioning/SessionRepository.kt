package br.com.torrevia.iptv.core.provisioning

import br.com.torrevia.iptv.core.model.AppAppearance
import br.com.torrevia.iptv.core.model.Banner
import br.com.torrevia.iptv.core.model.ClientState
import br.com.torrevia.iptv.core.model.HomeFeatured
import br.com.torrevia.iptv.core.model.HomeFeaturedItem
import br.com.torrevia.iptv.core.model.IptvProvisioning
import br.com.torrevia.iptv.core.network.AppStateDto

/**
 * The caller supplies hash. lastValidatedAt is stamped when this runs, and provisioningVersion comes
 * from the top level rather than from iptv.
 */
fun AppStateDto.toDomain(hash: String): ClientState =
    ClientState(
        isTrial = isTrial,
        trialExpiresAt = trialExpiresAt,
        clientId = clientId,
        active = active,
        reason = reason,
        message = message,
        customerName = customerName,
        expiresAt = expiresAt,
        provisioning = IptvProvisioning(
            enabled = iptv.enabled,
            server = iptv.server,
            username = iptv.username,
            password = iptv.password,
            m3uUrl = iptv.m3uUrl,
            version = provisioningVersion
        ),
        banners = banners.map {
            // Positional arguments must follow Banner's constructor order; two same-typed fields
            // swapped here would still compile.
            Banner(
                it.id, it.title, it.subtitle, it.badge, it.buttonText, it.imageUrl,
                it.contentType, it.contentId, it.contentSection, it.logoUrl,
                it.mobileImageUrl, it.mobileLogoUrl,
            )
        },
        homeFeatured = HomeFeatured(
            movies = homeFeatured.movies.map {
                // The same mapping is used for movies, series and platforms; containerExt becomes
                // containerExtension.
                HomeFeaturedItem(
                    contentType = it.contentType,
                    contentId = it.contentId,
                    title = it.title,
                    poster = it.poster,
                    backdrop = it.backdrop,
                    categoryId = it.categoryId,
                    categoryName = it.categoryName,
                    containerExtension = it.containerExt,
                )
            },
            series = homeFeatured.series.map {
                HomeFeaturedItem(
                    contentType = it.contentType,
                    contentId = it.contentId,
                    title = it.title,
                    poster = it.poster,
                    backdrop = it.backdrop,
                    categoryId = it.categoryId,
                    categoryName = it.categoryName,
                    containerExtension = it.containerExt,
                )
            },
            platforms = homeFeatured.platforms.map {
                HomeFeaturedItem(
                    contentType = it.contentType,
                    contentId = it.contentId,
                    title = it.title,
                    poster = it.poster,
                    backdrop = it.backdrop,
                    categoryId = it.categoryId,
                    categoryName = it.categoryName,
                    containerExtension = it.containerExt,
                )
            },
        ),
        appearance = AppAppearance(
            logoUrl = appearance.logoUrl,
            tagline = appearance.tagline,
            tileTvUrl = appearance.tileTvUrl,
            tileMoviesUrl = appearance.tileMoviesUrl,
            tileSeriesUrl = appearance.tileSeriesUrl,
            bgHomeUrl = appearance.bgHomeUrl,
            bgTvUrl = appearance.bgTvUrl,
            bgFootballUrl = appearance.bgFootballUrl,
            bgMoviesUrl = appearance.bgMoviesUrl,
            bgSeriesUrl = appearance.bgSeriesUrl,
            bgSearchUrl = appearance.bgSearchUrl,
            homePromoBannerUrl = appearance.homePromoBannerUrl,
        ),
        stateHash = hash,
        lastValidatedAt = System.currentTimeMillis(),
        offlineGraceSeconds = offlineGraceSeconds,
        providerKey = catalogProvider.key,
        trialDurationHours = trialDurationHours,
    )
