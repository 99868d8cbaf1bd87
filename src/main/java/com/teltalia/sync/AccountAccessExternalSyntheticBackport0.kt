package com.teltalia.sync
