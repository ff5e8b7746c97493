package br.com.torrevia.iptv.feature.live
