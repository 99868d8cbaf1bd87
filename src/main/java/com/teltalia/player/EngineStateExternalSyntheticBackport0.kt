package com.teltalia.player
